/*
 * ActiveAndroid row pairing an indexed name with an image string; only an empty constructor is
 * defined.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "IconImage")
public class IconImage extends Model {
    @Column(index = true, name = "name") public String name;
    @Column(name = "image") public String image;

    public IconImage(){

    }
}
