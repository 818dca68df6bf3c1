/*
 * Stores a list of strings as one comma-joined text and splits it back into a modifiable list.
 * When debug is enabled, it logs the input and the result of each read.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringListDataAccessType extends DataAccessType<List<String>>
{

    private static final Log logger =
        LogFactory.getLog(StringListDataAccessType.class);

    @Override
    public List<String> translateValueForModel(final String fieldName,
            final String value)
    {
        // The enabled check avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("translateValueForModel(String=" + value + ") - start"); //$NON-NLS-1$
        }

        // Null or empty text gives an unmodifiable empty list, not the single empty element that
        // splitting an empty string would produce.
        if ((null == value) || (value.length() == 0))
        {

            final List<String> returnList =
                Collections.<String> emptyList();
            if (logger.isDebugEnabled())
            {
                logger.debug("translateValueForModel() - end - return value=" + returnList); //$NON-NLS-1$
            }
            return returnList;
        }
        // String.split drops trailing empty pieces, so a,,b reads as [a, , b] but a,b, reads as
        // [a, b]. Elements that contain commas do not survive a round trip.
        final String[] split = value.split(","); //$NON-NLS-1$
        final List<String> retList = new ArrayList<String>(split.length);
        retList.addAll(Arrays.asList(split));

        if (logger.isDebugEnabled())
        {
            logger.debug("translateValueForModel() - end - return value=" + retList); //$NON-NLS-1$
        }
        return retList;
    }
    @Override
    public String translateValueForDB(final String fieldName,
            final List<String> value)
    {
        // Returning early here keeps the later setLength from going below zero.
        if ((null == value) || value.isEmpty())
        {
            return ""; //$NON-NLS-1$
        }
        final StringBuilder sb = new StringBuilder();
        for (final String str : value)
        {
            sb.append(str);
            sb.append(","); //$NON-NLS-1$
        }
        // Removes the comma appended after the last element.
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

}
