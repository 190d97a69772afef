/*
 * Stand-in for a Cloud Firestore document (see FirebaseFirestore): set stores the object's bean
 * properties, replacing the whole document; get returns what is stored.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<Void> set(Object data) {
        Map<String, Object> fields = new HashMap<>();
        try {
            for (Method method : data.getClass().getMethods()) {
                String name = method.getName();
                if (method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                // Keys keep the getter's capital (getName gives Name), while Firestore lower-cases
                // them and also reads public fields; documents here never leave this process.
                if (name.startsWith("get") && name.length() > 3) {
                    fields.put(name.substring(3), copy(method.invoke(data)));
                } else if (name.startsWith("is") && name.length() > 2) {
                    fields.put(name.substring(2), method.invoke(data));
                }
            }
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        synchronized (firestore.documents) {
            firestore.documents.put(path, fields);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore.documents) {
            return Tasks.forResult(new DocumentSnapshot(firestore.documents.get(path)));
        }
    }

    static Object copy(Object value) {
        return value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }
}
