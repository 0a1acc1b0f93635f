/*
 * Holds one document's metadata, derives its local file name and path under the document
 * directory, and orders documents with viewed ones first, then by name ignoring case. toJSON and
 * parse use the same seven keys, so one can read back what the other writes.
 */
package ca.solvaren.mobile.local.obj;

import android.content.Context;

import ca.solvaren.mobile.local.FileHelper;

import java.io.File;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Document extends Model implements Comparable<Document> {

    /**
     * Orders documents by name.
     */
    public static final Comparator<Document> BY_NAME = new Comparator<Document>() {
        @Override
        public int compare(Document o1, Document o2) {
            return o1.name.compareToIgnoreCase(o2.name);
        }
    };

    /**
     * Orders document with viewed ones first.
     * If viewed is the same, it will use <b>BY_NAME</b>
     */
    public static final Comparator<Document> BY_VIEWED =
            new Comparator<Document>() {
        @Override
        public int compare(Document o1, Document o2) {

            if (o1.isViewed() == o2.isViewed()) {
                return Document.BY_NAME.compare(o1, o2);
            }

            // The flags differ here, so this yields -1 when only o1 is viewed, placing it first,
            // and 1 when only o2 is.
            return (o2.isViewed() ? 1 : 0) - (o1.isViewed() ? 1 : 0);
        }
    };

    /**
     * Default sort.
     * @see Document#BY_NAME
     * @see Document#BY_VIEWED
     */
    public static final Comparator<Document> DEFAULT = Document.BY_VIEWED;

    private int id;
    private String name;
    private int type;
    private String mime;
    /**
     * Any positive value counts as viewed, just as deleted > 0 marks the document for deletion.
     */
    private int viewed;
    private int edited;
    private int deleted;

    public Document(int id, String name, int type, String mime, int viewed, int edited){
        this(id,name,type,mime,viewed,edited,0);
    }
    public Document(int id, String name, int type, String mime_type, int client_viewed, int edited, int deleted){
        this.id=id;
        this.name=name;
        this.type=type;
        this.mime=mime_type;
        this.viewed=client_viewed;
        this.edited=edited;
        this.deleted=deleted;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() { return type; }

    public String getMimeType() {
        return mime;
    }

    /**
     * Matches a substring of the lower-cased MIME type, html before pdf. Anything else returns
     * null, and the file name then has no extension.
     */
    public String getFileExtension() {
        String mime_type = this.mime.toLowerCase();

        if(mime_type.contains("html")) {
            return "html";
        }
        if(mime_type.contains("pdf")) {
            return "pdf";
        }
        return null;
    }

    /**
     * Combines id and edit value, so a newer edit maps to a new file. For example, id 12, edited
     * 1700 and a PDF type give 12_1700.pdf, and an unknown type gives 12_1700.
     */
    public String getFileName() {

        String ext = getFileExtension();
        return this.getId()+"_"+this.edited+(ext==null ? "" : "."+ext);
    }

    public File getFile(Context context) {
        return new File(
                FileHelper.get_document_dir(context),
                this.getFileName()
        );
    }

    /**
     * Requires a regular file, so a directory with that name does not count.
     */
    public boolean isFileOnDisk(Context context) {
        File file = getFile(context);
        return file.exists() && file.isFile();
    }

    public int getViewed() {
        return viewed;
    }

    public boolean isViewed() {
        return viewed>0;
    }

    public int getEdited() {
        return edited;
    }

    public boolean shouldDelete(){ return deleted>0; }

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id",id);
            jsonObj.put("name",name);
            jsonObj.put("type",type);
            jsonObj.put("mime_type",mime);
            jsonObj.put("viewed",viewed);
            jsonObj.put("edited",edited);
            jsonObj.put("deleted",deleted);
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every key is required. A null object, a missing key or a value that cannot be read as the
     * requested type prints the error and returns null.
     */
    public static Document parse(JSONObject jsonObj){
        try {
            if(jsonObj==null) throw new JSONException("No Object");
            int id = jsonObj.getInt("id");
            String name = jsonObj.getString("name");
            int type = jsonObj.getInt("type");
            String mime_type = jsonObj.getString("mime_type");
            int client_viewed = jsonObj.getInt("viewed");
            int edited = jsonObj.getInt("edited");
            int deleted = jsonObj.getInt("deleted");
            return new Document(id,name,type,mime_type,client_viewed,edited,deleted);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int compareTo(Document o) {
        return DEFAULT.compare(this, o);
    }

}
