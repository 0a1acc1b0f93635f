/*
 * Holds a document type's id, name, edit value and deletion flag, and sorts by name ignoring case.
 * It converts to and from JSON with the keys id, name, edited and deleted.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentType extends Model implements Comparable<DocumentType> {

    /**
     * Orders by document type name
     */
    public static final Comparator<DocumentType> BY_NAME = new Comparator<DocumentType>() {
        @Override
        public int compare(DocumentType o1, DocumentType o2) {
            return o1.name.compareToIgnoreCase(o2.name);
        }
    };

    /**
     * Default sort.
     * @see DocumentType#BY_NAME
     */
    public static final Comparator<DocumentType> DEFAULT = DocumentType.BY_NAME;

    private int id;
    private String name;
    private int edited;
    private int deleted;

    /**
     * The short form marks the type as not deleted (deleted = 0).
     */
    public DocumentType(int id, String name, int edited){
        this(id,name,edited,0);
    }
    public DocumentType(int id, String name, int edited, int deleted){
        this.id=id;
        this.name=name;
        this.edited=edited;
        this.deleted=deleted;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getEdited() {
        return edited;
    }

    /**
     * Any positive deleted value flags the type for removal.
     */
    public boolean shouldDelete(){ return deleted>0; }

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id",id);
            jsonObj.put("name",name);
            jsonObj.put("edited",edited);
            jsonObj.put("deleted",deleted);
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All four keys are required. A null object or a missing or unreadable value prints the error
     * and returns null.
     */
    public static DocumentType parse(JSONObject jsonObj){
        try {
            if(jsonObj==null) throw new JSONException("No Object");
            int id = jsonObj.getInt("id");
            String name = jsonObj.getString("name");
            int edited = jsonObj.getInt("edited");
            int deleted = jsonObj.getInt("deleted");
            return new DocumentType(id,name,edited,deleted);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int compareTo(DocumentType dt) {
        return DEFAULT.compare(this, dt);
    }

}
