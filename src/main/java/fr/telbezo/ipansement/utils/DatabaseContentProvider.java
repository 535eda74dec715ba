/*
 * Gives ActiveAndroid's content provider its database setup: the database file name, a cache size,
 * the schema version and the list of model classes that get tables.
 */
package fr.telbezo.ipansement.utils;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import fr.telbezo.ipansement.models.Author;
import fr.telbezo.ipansement.models.Category;
import fr.telbezo.ipansement.models.ConfigurationIcon;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.IconImage;
import fr.telbezo.ipansement.models.Laboratory;
import fr.telbezo.ipansement.models.MedicalDevice;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.Tool;
import fr.telbezo.ipansement.models.Wound;
import fr.telbezo.ipansement.models.WoundAction;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.models.WoundPicture;
import fr.telbezo.ipansement.models.WoundsProducts;

public class DatabaseContentProvider extends ContentProvider {

    @Override
    protected Configuration getConfiguration() {

        Configuration.Builder builder = new Configuration.Builder(getContext());
        // Changing this name opens a separate, empty database file instead of renaming the
        // existing one, so stored records would no longer be found.
        builder.setDatabaseName("pansementV3.db");
        builder.setCacheSize(2048);
        // A schema change in any model class needs a higher version here, and a script
        // assets/migrations/<version>.sql for the columns that it adds to an existing table.
        builder.setDatabaseVersion(4);

        // When a list is given, ActiveAndroid uses it instead of scanning for models, so a new
        // model class must be added here to get a table.
        builder.setModelClasses(Wound.class, Category.class, Laboratory.class, Tool.class,
                MedicalDevice.class, Product.class, Format.class, Patient.class, IconImage.class,
                ConfigurationIcon.class, PatientWound.class, WoundDocument.class,
                WoundPicture.class, Author.class, WoundsProducts.class, WoundAction.class);

        // ActiveAndroid sets up the database from the configuration returned here.
        return builder.create();
    }

}
