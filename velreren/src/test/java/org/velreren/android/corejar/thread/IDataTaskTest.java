/*
 * Checks that the public int constants of IDataTask never share a value.
 */
package org.velreren.android.corejar.thread;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IDataTaskTest {
    @Test
    public void everyRequestKindHasItsOwnCode() throws Exception {
        Map<Integer, String> names = new HashMap<>();
        for (Field field : IDataTask.class.getFields()) {
            // put returns the name already stored under that code, so a duplicate fails with the
            // clashing field's name; getInt(null) requires static int fields.
            assertNull(field.getName(), names.put(field.getInt(null), field.getName()));
        }
    }
}
