package io.rollout.io;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Stores each object as one Java-serialized map in a file named by its id, under root/directory.
 */
public class ObjectsArchive {

    private String root;
    private String directory;

    /**
     * Creates new ObjectsArchive
     *
     * @param directory   directory to use as object archive
     * @param application application context, to read and write files
     */
    public ObjectsArchive(final String directory, Application application) {
        // Uses the app's private files folder as the root.
        this(directory, application.getFilesDir().getAbsolutePath());
    }

    /**
     * Creates new ObjectsArchive under the given root folder
     *
     * @param directory directory to use as object archive
     * @param root      folder that holds the archive's directory
     */
    public ObjectsArchive(final String directory, final String root) {
        this.root = root;
        this.directory = directory;

        // Creates the folder once, up front, so later reads and writes can open files in it
        // directly.
        File dir = new File(this.root, this.directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    /**
     * Gets an absolute path for object with specified id
     *
     * @param id id of object
     * @return absolute path of object
     */
    public String archivedPath(final String id) {
        return archivedFile(id).getAbsolutePath();
    }

    /**
     * Get file objct for specified archived object
     *
     * @param id id of object
     * @return file object
     */
    public File archivedFile(final String id) {
        // The id is used as the file name as it stands.
        return new File(new File(this.root, directory).getAbsolutePath(), id);
    }

    /**
     * Unarchives an object with specified id, using objectmapper to convert map to object
     *
     * @param mapper instance of ObjectMapper that converts map to object
     * @param id     id of archived object
     * @param <E>    any object type
     * @return unarchived object if it exists and objectmapper was able to convert to object, otherwise null
     */
    public <E> E unarchiveObject(ObjectMapper<E> mapper, final String id) {
        // Returns null when the file is missing or unreadable, or when the mapper throws. The
        // cause is only logged.
        E object = null;
        try (FileInputStream fis = new FileInputStream(archivedPath(id));
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // A stored object that is not a Map fails this cast and ends as null.
            object = mapper.fromMap((Map<String, Object>) ois.readObject());
        } catch (Exception e) {
            Log.d("tagg", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Fatal error while archiving object");
        } finally {
            return object;
        }
    }

    /**
     * Archives an object into file system
     *
     * @param object object to store
     * @param mapper instance of ObjectMapper that converts object to map
     * @param id     id of archived object that will be used to create a file
     * @param <E>    any object type
     */
    public <E> void archiveObject(E object, ObjectMapper<E> mapper, final String id) {
        // Overwrites any earlier file for the id. Every value in the map must be serializable, or
        // the write fails and is only logged.
        try (FileOutputStream fos = new FileOutputStream(archivedPath(id));
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(mapper.toMap(object));
        }
        catch(Exception e){
            Log.d("tagg", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Fatal error while archiving object");
        }

    }

    /**
     * Removes archived object from filesystem
     *
     * @param id id of archived object
     */
    public void removeArchivedObject(final String id) {
        // Deleting an id that has no file does nothing and reports nothing.
        archivedFile(id).delete();
    }

    /**
     * ObjectMapper converts map object to any object
     *
     * @param <E> any object type
     */
    public interface ObjectMapper<E> {

        /**
         * Converts map to any object type
         *
         * @param map map object to convert
         * @return an object instance of type E
         */
        E fromMap(Map<String, Object> map);

        /**
         * Converts object to map
         *
         * @param object object to convert to map
         * @return map convertion of objectt
         */
        Map<String, Object> toMap(E object);
    }

}
