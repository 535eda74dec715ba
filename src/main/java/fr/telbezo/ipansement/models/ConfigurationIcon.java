/*
 * ActiveAndroid table of four string columns named like Product's nurse_prescription,
 * absorption_capacity, cut_type and waterproof columns, with only an empty constructor.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ConfigurationIcon")
public class ConfigurationIcon extends Model {
    @Column(name = "nurse_prescription") public String nursePrescription;
    @Column(name = "absorption_capacity") public String absorptionCapacity;
    @Column(name = "cut_type") public String cutType;
    @Column(name = "waterproof") public String waterproof;

    public ConfigurationIcon(){

    }
}
