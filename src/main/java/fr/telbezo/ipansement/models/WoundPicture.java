/*
 * Holds one wound picture row: a picture path, a picture URL, a saved flag, an update string and
 * db_id. WoundDocument references it and sends its db_id as wound_picture_id.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="WoundPicture")
public class WoundPicture extends Model{
    @Column(index=true,name = "db_id")
    public long db_id;
    @Column(name = "wound_document_id")
    public long wound_document_id;
    @Column(index=true,name = "picture_path")
    public String picture_path;
    @Column(index=true,name = "saved")
    public boolean saved;
    @Column(name = "picture_url")
    public String picture_url;
    @Column(name = "updated_at")
    public String updated_at;


    public WoundPicture(){

    }
}
