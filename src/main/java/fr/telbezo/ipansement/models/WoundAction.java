/*
 * Stores one action string tied to a WoundDocument through its local row id, and
 * WoundDocument.actions() reads these rows back.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="WoundAction")
public class WoundAction extends Model{

    @Column(name = "wound_document_id")
    public long wound_document_id;
    @Column(name = "action")
    public String action;

    public WoundAction(){

    }
}
