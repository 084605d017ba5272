// Stand-in for Cloud Firestore (com.google.firebase.firestore), a server this host cannot reach:
// see FirebaseFirestore.java for the small document store it reads.
package com.google.firebase.firestore;

import java.util.Properties;

public class DocumentSnapshot {
    // null when the document does not exist
    private final Properties fields;

    DocumentSnapshot(Properties fields) {
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getString(String field) {
        return fields == null ? null : fields.getProperty(field);
    }
}
