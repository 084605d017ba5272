// Stand-in for Cloud Firestore (com.google.firebase.firestore), a server this host cannot reach:
// see FirebaseFirestore.java for the small document store it reads.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class DocumentReference {
    private final String collection;
    private final String document;

    DocumentReference(String collection, String document) {
        this.collection = collection;
        this.document = document;
    }

    // Reads the document's file; the task's listeners are called on the main thread
    public Task<DocumentSnapshot> get() {
        String dir = System.getProperty("firestore.dir");
        if (dir == null || dir.isEmpty()) {
            return Tasks.forResult(new DocumentSnapshot(null));
        }
        File store = new File(dir);
        if (store.exists() && !store.isDirectory()) {
            return Tasks.forException(new FirebaseFirestoreException("Store " + store + " is not a folder",
                    FirebaseFirestoreException.Code.UNAVAILABLE));
        }
        File file = new File(new File(store, collection), document + ".properties");
        if (!file.exists()) {
            return Tasks.forResult(new DocumentSnapshot(null));
        }
        Properties fields = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            fields.load(reader);
        } catch (IOException e) {
            return Tasks.forException(new FirebaseFirestoreException("Failed to get document: " + e,
                    FirebaseFirestoreException.Code.UNAVAILABLE));
        }
        return Tasks.forResult(new DocumentSnapshot(fields));
    }
}
