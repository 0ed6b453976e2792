package com.branovik.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BeanUtils {
    /**
     * One mapper shared by all calls; it is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The object as JSON; a String is returned as it is, so a body that is passed on again does
     * not gain quotes.
     */
    public static String ObjectToString(Object object) throws JsonProcessingException {
        if (object instanceof String) {
            return (String) object;
        }
        // A null object is not a String, so it comes out as the text null.
        return MAPPER.writeValueAsString(object);
    }
}
