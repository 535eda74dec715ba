/*
 * Stores one dated observation of a patient wound: its size, tissue percentages, exudate, pain
 * scores, products used and links to a PatientWound, WoundPicture and Author. setInternalDate
 * turns the date string into a Date column and needs date set first. actions() loads the
 * WoundAction rows that point at this document. toMap flattens the fields, the related server ids
 * and the action strings into a JSON object nested under "wound_document". toMap requires
 * patientWound to be set.
 */
package fr.telbezo.ipansement.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import fr.telbezo.ipansement.App;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name="WoundDocument")
public class WoundDocument extends Model{


    /**
     * Sent as "id" by toMap only when greater than zero, so zero acts as "no id yet".
     */
    @Column(index=true,name = "db_id")
    public long db_id;

    /**
     * With CASCADE, deleting or updating the referenced PatientWound row deletes or updates this
     * document along with it.
     */
    @Column(name = "PatientWound",onDelete = Column.ForeignKeyAction.CASCADE,onUpdate = Column.ForeignKeyAction.CASCADE)
    public PatientWound patientWound;

    /**
     * Deleting the referenced WoundPicture row also deletes this document through the cascade.
     */
    @Column(name = "WoundPicture",onDelete = Column.ForeignKeyAction.CASCADE,onUpdate = Column.ForeignKeyAction.CASCADE)
    public WoundPicture woundPicture;

    @Column(index=true,name = "wound_type")
    public String wound_type;
    @Column(name = "width")
    public double width;
    @Column(name = "length")
    public double length;
    @Column(name = "depth")
    public double depth;
    @Column(index=true,name = "date")
    public String date;
    @Column(name = "cleaning_comment")
    public String cleaning_comment;

    @Column(name = "exudate_aspect")
    public String exudate_aspect;

    @Column(name = "exudate_quantity")
    public String  exudate_quantity;
    @Column(name = "care_date")
    public String  care_date;

    @Column(name = "stomy_device")
    public String stomy_device;

    /**
     * With SET_NULL, deleting the Product leaves this field null, and toMap then omits product_id.
     */
    @Column(name = "Product",onDelete = Column.ForeignKeyAction.SET_NULL)
    public Product product;



    @Column(name = "other_Product",onDelete = Column.ForeignKeyAction.SET_NULL)
    public Product other_product;

    @Column(name = "other_format_name")
    public String other_format_name;
    @Column(name = "comment")
    public String comment;

    @Column(index=true,name = "saved")
    public boolean saved;

    @Column(name = "fixation")
    public String fixation;
    @Column(name = "exsudate_type")
    public String exsudate_type;

    @Column(name = "has_contention")
    public boolean has_contention;
    @Column(name = "contention_type")
    public String contention_type;
    /**
     * toMap sends this string, not the boolean exsudate_absorbed, under the key
     * "is_exsudate_absorbed".
     */
    @Column(name = "exsudate_absorbed_str")
    public String exsudate_absorbed_str;
    @Column(name = "isInfected")
    public boolean isInfected;
    @Column(name = "has_exsudate")
    public boolean has_exsudate;
    @Column(name = "exsudate_absorbed")
    public boolean exsudate_absorbed;
    @Column(name = "EVA_on_care")
    public int EVA_on_care;

    @Column(name = "format_name")
    public String format_name;

    @Column(name = "stomy_type")
    public String stomy_type;


    @Column(name = "wound_cleaning")
    public String wound_cleaning;
    @Column(name = "EVS")
    public String EVS;
    @Column(name = "periwound_skin")
    public String periwound_skin;

    @Column(name = "product_name")
    public String product_name;
    @Column(name = "product_laboratory")
    public String product_laboratory;
    /**
     * toMap always sends the four percentage fields, so an unset value goes out as 0.0.
     */
    @Column(name = "budding_percent")
    public double budding_percent;
    @Column(name = "fibrin_percent")
    public double fibrin_percent;
    @Column(name = "epithelialisation_percent")
    public double epithelialisation_percent;
    @Column(name = "necrosis_percent")
    public double necrosis_percent;
    @Column(name = "EVA_instantly")
    public int EVA_instantly;


    @Column(name = "bacteriological_sampling")
    public boolean bacteriological_sampling;

    @Column(name = "sampling_date")
    public String sampling_date;

    @Column(name = "updated_at")
    public String updated_at;

    @Column(name = "created_at")
    public String created_at;

    @Column(name = "author")
    public Author author;

    /**
     * Filled only by setInternalDate and not by assigning date.
     */
    @Column(name = "date_internal")
    public Date date_internal;



    /**
     * Parses date with App.sdfJavaDate. On a ParseException the stack trace is printed and
     * date_internal keeps its previous value.
     */
    public void setInternalDate(){
        try {
            this.date_internal= App.sdfJavaDate.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * ActiveAndroid's getMany selects the WoundAction rows whose wound_document_id equals this
     * model's local row id, not db_id. Actions therefore attach to a saved document.
     */
    public List<WoundAction> actions(){
        return getMany(WoundAction.class, "wound_document_id");
    }
    public WoundDocument(){

    }

    /**
     * On any JSONException the trace is printed and the outer object is returned as it stands. The
     * inner map is only attached at the end, so the caller then gets an empty {}. For example, a
     * width of NaN makes put throw, and the result is {}.
     */
    public JSONObject toMap(){
        JSONObject object = new JSONObject();
        JSONObject wound_document_map = new JSONObject();
        try {

            if(db_id>0)
                wound_document_map.put("id",db_id);

            // Each text field goes through this guard. It skips null, "" and the literal string
            // "null" in any case, so "NULL" is dropped too.
            if(!TextUtils.isEmpty(this.wound_type) && !this.wound_type.equalsIgnoreCase("null"))
                wound_document_map.put("wound_type",wound_type);

            // Numeric and boolean fields are sent without a guard, so their defaults (0, false)
            // are always present.
            wound_document_map.put("width",width);
            wound_document_map.put("length",length);

            wound_document_map.put("depth",depth);

            if(!TextUtils.isEmpty(this.date) && !this.date.equalsIgnoreCase("null"))
                wound_document_map.put("date",date);

            if(!TextUtils.isEmpty(this.cleaning_comment) && !this.cleaning_comment.equalsIgnoreCase("null"))
            wound_document_map.put("cleaning_comment",cleaning_comment);

            if(!TextUtils.isEmpty(this.exsudate_type) && !this.exsudate_type.equalsIgnoreCase("null"))
            wound_document_map.put("exsudate_type",exsudate_type);

            if(!TextUtils.isEmpty(this.EVS) && !this.EVS.equalsIgnoreCase("null"))
                wound_document_map.put("EVS",EVS);

            wound_document_map.put("isInfected",isInfected);

            wound_document_map.put("has_exsudate",has_exsudate);

        // Only the string form is sent, and the key name differs from the field name.
        if(!TextUtils.isEmpty(this.exsudate_absorbed_str) && !this.exsudate_absorbed_str.equalsIgnoreCase("null"))
            wound_document_map.put("is_exsudate_absorbed",this.exsudate_absorbed_str);

            wound_document_map.put("bacteriological_sampling",bacteriological_sampling);

            if(!TextUtils.isEmpty(this.sampling_date) && !this.sampling_date.equalsIgnoreCase("null"))
                wound_document_map.put("sampling_date",sampling_date);

            wound_document_map.put("budding_percent",budding_percent);

            wound_document_map.put("fibrin_percent",fibrin_percent);

            wound_document_map.put("epithelialisation_percent",epithelialisation_percent);
            wound_document_map.put("necrosis_percent",necrosis_percent);

            if(!TextUtils.isEmpty(this.periwound_skin) && !this.periwound_skin.equalsIgnoreCase("null"))
            wound_document_map.put("periwound_skin",periwound_skin);

            if(!TextUtils.isEmpty(this.stomy_type) && !this.stomy_type.equalsIgnoreCase("null"))
            wound_document_map.put("stomy_type",stomy_type);

            wound_document_map.put("EVA_instantly",EVA_instantly);

            wound_document_map.put("EVA_on_care",EVA_on_care);

            if(!TextUtils.isEmpty(this.exudate_aspect) && !this.exudate_aspect.equalsIgnoreCase("null"))
            wound_document_map.put("exudate_aspect",exudate_aspect);

            if(!TextUtils.isEmpty(this.exudate_quantity) && !this.exudate_quantity.equalsIgnoreCase("null"))
            wound_document_map.put("exudate_quantity",exudate_quantity);

            if(!TextUtils.isEmpty(this.care_date) && !this.care_date.equalsIgnoreCase("null"))
            wound_document_map.put("care_date",care_date);

            if(!TextUtils.isEmpty(this.stomy_device) && !this.stomy_device.equalsIgnoreCase("null"))
            wound_document_map.put("stomy_device",stomy_device);

            if(!TextUtils.isEmpty(this.wound_cleaning) && !this.wound_cleaning.equalsIgnoreCase("null"))
            wound_document_map.put("wound_cleaning",wound_cleaning);


            // The related Product's server db_id is sent, not its local row id.
            if(product!=null)
                wound_document_map.put("product_id",product.db_id);

            if(other_product!=null)
                wound_document_map.put("other_product_id",other_product.db_id);

            if(!TextUtils.isEmpty(this.other_format_name)  && !this.other_format_name.equalsIgnoreCase("null"))
                wound_document_map.put("other_format_name",other_format_name);

                if(!TextUtils.isEmpty(this.comment) && !this.comment.equalsIgnoreCase("null"))
                wound_document_map.put("comment",comment);

            wound_document_map.put("has_contention",has_contention);
            // Unlike its neighbours, this field has no guard. org.json drops the key when the
            // value is null, but it sends "" or "null" as given.
            wound_document_map.put("contention_type",contention_type);

            if(!TextUtils.isEmpty(this.fixation) && !this.fixation.equalsIgnoreCase("null"))
                wound_document_map.put("fixation",fixation);

            if(!TextUtils.isEmpty(this.format_name) && !this.format_name.equalsIgnoreCase("null"))
            wound_document_map.put("format_name",format_name);


             // A null patientWound throws a NullPointerException here. The JSONException catch
             // does not handle it, so it reaches the caller.
             wound_document_map.put("patient_wound_id",patientWound.db_id);
            if(woundPicture!=null)
             wound_document_map.put("wound_picture_id",woundPicture.db_id);

            // Each call to actions() runs a new query, and the action strings are appended in the
            // order that query returns them.
            if(this.actions().size()>0) {
                JSONArray actions_journals = new JSONArray();
                for (WoundAction a : actions()) {
                    actions_journals.put(a.action);
                }
                wound_document_map.put("wound_actions", actions_journals);
            }else
            {
                // An empty array is still sent, so "wound_actions" is present even when there are
                // no actions.
                JSONArray actions_journals = new JSONArray();
                wound_document_map.put("wound_actions", actions_journals);
            }

            // Callers get {"wound_document": {...}}, not the flat field map.
            object.put("wound_document",wound_document_map);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
