package com.lordetra.android.yakchat.entity;

import java.io.Serializable;

/**
 * An id paired with a type tells apart a contact and a group that share the same numeric id.
 */
public class MultiAutoCompleteItem implements Serializable {
    private long _id;

    private int TYPE;

    /**
     * These are not final, so the values stay mutable at runtime even though they are used as type
     * tags.
     */
    static public int MULTIAUTOCOMPLETEITEM_CONTACT = 1;

    static public int MULTIAUTOCOMPLETEITEM_GROUP = 2;

    private String NAME = "name";

    private static final long serialVersionUID = -548652423724053199L;

    /**
     * Class constructor
     * 
     */
    public MultiAutoCompleteItem() {
    }

    /**
     * Class constructor
     * 
     * @param long Id
     * @param String
     *            name
     * @param int type
     */
    public MultiAutoCompleteItem(long Id, String name, int type) {
        this._id = Id;
        this.NAME = name;
        this.TYPE = type;
    }

    /**
     * Class constructor
     * 
     * @param Contact
     *            contact
     */
    public MultiAutoCompleteItem(Contact contact) {
        // Takes the id, name and type from the contact; the type is always the contact tag.
        this._id = contact.getId();
        this.NAME = contact.getName();
        this.TYPE = MULTIAUTOCOMPLETEITEM_CONTACT;
    }

    /**
     * Class constructor
     * 
     * @param Group
     *            group
     */
    public MultiAutoCompleteItem(Group group) {
        this._id = group.getId();
        this.NAME = group.getName();
        this.TYPE = MULTIAUTOCOMPLETEITEM_GROUP;
    }

    /**
     * Getter for id
     * 
     * @return long Id
     */
    public long getId() {
        return _id;
    }

    /**
     * Setter for id
     * 
     * @param long Id
     */
    public void setId(long Id) {
        this._id = Id;
    }

    /**
     * Getter for type
     * 
     * @return int TYPE
     */
    public int getType() {
        return TYPE;
    }

    /**
     * Setter for type
     * 
     * @param int type
     */
    public void setType(int type) {
        this.TYPE = type;
    }

    /**
     * Getter for name
     * 
     * @return String NAME
     */
    public String getName() {
        return NAME;
    }

    /**
     * Setter for name
     * 
     * @param String
     *            name
     */
    public void setName(String name) {
        this.NAME = name;
    }

    /**
     * Returns name as String
     * 
     * @return String NAME
     */
    public String toString() {
        // Returns the name so that list adapters show it as the item label.
        return NAME;
    }

    /**
     * Compares this instance with specified value and checks if specified
     * instance is the equivalent to this one
     * 
     * @param Object
     *            o
     * @return boolean
     */
    public boolean equals(Object o) {
        // The name is not part of equality.
        if (!(o instanceof MultiAutoCompleteItem)) {
            return false;
        }

        if (_id != ((MultiAutoCompleteItem) o).getId()) {
            return false;
        }

        if (TYPE != ((MultiAutoCompleteItem) o).getType()) {
            return false;
        }

        return true;
    }

    /**
     * Hashes the id and type that equals compares.
     * 
     * @return int hash code
     */
    public int hashCode() {
        return 31 * (int) (_id ^ (_id >>> 32)) + TYPE;
    }

}
