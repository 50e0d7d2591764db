package io.rollout.android;

import android.content.Context;
import android.util.Base64;

import io.rollout.logging.Logging;

public class ApplicationBuildConfig {

    private Context context;

    private byte[] embeddedConfiguration;

    public ApplicationBuildConfig(final Context context)
    {
        this.context = context;

        // Read once, at construction. The result is null when the field is missing or not a
        // String.
        this.embeddedConfiguration = loadBuildConfigField("ROX_EMBEDDED_CONFIGURATION");
    }


    /**
     * Looks up a static field on the app's generated <packageName>.BuildConfig class by
     * reflection. Any lookup failure is only logged at debug level. A String value is
     * Base64-decoded with Base64.DEFAULT, and anything else yields null.
     */
    private byte[] loadBuildConfigField(final String field) {
        Object fieldValue = null;

        try {
            fieldValue = Class.forName(this.context.getPackageName() + ".BuildConfig").getField(field).get(null);
        } catch (Exception e) {
            Logging.getLogger().debug("No embedded configuration found");
        }

        if(fieldValue instanceof String){
            return Base64.decode((String) fieldValue, Base64.DEFAULT);
        }

        return null;
    }


    public byte[] getEmbeddedConfiguration()
    {
        return this.embeddedConfiguration;
    }
}
