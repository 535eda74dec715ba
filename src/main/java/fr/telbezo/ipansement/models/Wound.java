/*
 * ActiveAndroid model for the Wound table, holding a wound's name, free-text observations, device
 * description, symptoms, care proposal, three picture URLs and an updated_at string. Only db_id
 * and name are indexed. ActiveAndroid builds rows through the empty constructor, so it must stay.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="Wound")
public class Wound extends Model{
    @Column(index=true,name = "db_id")
    public long db_id;
    @Column(index=true,name = "name")
    public String name;
    @Column(name = "observations")
    public String observations;
    @Column(name = "medical_devices_description")
    public String medical_devices_description;
    @Column(name = "clinical_symptoms")
    public String clinical_symptoms;
    @Column(name = "care_proposal")
    public String care_proposal ;
    @Column(name = "clinical_symptoms_picture_url")
    public String clinical_symptoms_picture_url;
    @Column(name = "care_proposal_picture_url")
    public String care_proposal_picture_url;
    @Column(name = "observation_picture_url")
    public String observation_picture_url;
    @Column(name = "updated_at")
    public String updated_at ;

    public Wound(){

    }

}
