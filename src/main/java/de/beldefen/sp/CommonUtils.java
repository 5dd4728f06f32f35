/*
 * Shared helpers: an object written as JSON through the application's ObjectMapper, compact or
 * indented, and an exception with its stack trace as text.
 */
package de.beldefen.sp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonUtils {

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The object as JSON, indented when pretty is true.
     */
    public String pretty(Object object, boolean pretty) {
        try {
            return pretty ? objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object)
                    : objectMapper.writeValueAsString(object);
        }
        catch (JsonProcessingException e) {
            // The checked Jackson exception is rethrown unchecked with its cause, so callers need
            // no try block.
            throw new IllegalStateException("Cannot write as JSON: " + e.getMessage(), e);
        }
    }

    /**
     * The exception with its stack trace as text.
     */
    public String getExceptionDetails(Exception e) {
        StringWriter text = new StringWriter();
        // The trace goes into the StringWriter instead of standard error, causes included.
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
