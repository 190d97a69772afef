/*
 * Stand-in for a Cloud Firestore document snapshot (see FirebaseFirestore): toObject builds a
 * new bean from the stored properties, or returns null when there is no document.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public <T> T toObject(Class<T> valueType) {
        if (fields == null) {
            return null;
        }
        try {
            T object = valueType.getConstructor().newInstance();
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && method.getParameterCount() == 1) {
                    // Only setters are filled here; Firestore also fills public fields.
                    Object value = fields.get(name.substring(3));
                    if (value != null) {
                        method.invoke(object, DocumentReference.copy(value));
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
