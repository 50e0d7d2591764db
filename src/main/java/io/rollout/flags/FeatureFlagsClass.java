/*
 * Collects flag objects declared as public static fields of a class loaded by a fixed name and
 * returns them keyed by field name. Each collected RoxVariant has its private field f set to that
 * field name through reflection, so a flag learns its name from its declaration.
 */
package io.rollout.flags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class FeatureFlagsClass {

    private String className;

    public FeatureFlagsClass() {
        className = "io.rollout.generated.RoxFlags";
    }

    public String getFeatureFlagsClassName() {
        return className;
    }

    public HashMap<String, RoxVariant> collect() {
        HashMap<String, RoxVariant> flags = new HashMap<>();
        try {
            Class<?> featureFlagsClass = Class.forName(getFeatureFlagsClassName());
            Field[] allFields = featureFlagsClass.getFields();
            for(int index = 0; index < allFields.length; index++) {
                Field field = allFields[index];
                // getFields returns only public fields, inherited ones included; only static
                // fields whose type is RoxVariant or a subtype are taken.
                if(Modifier.isStatic(field.getModifiers()) && RoxVariant.class.isAssignableFrom(field.getType())) {
                    String name = field.getName();
                    // Passing null works because the field is static.
                    RoxVariant variant = (RoxVariant) field.get(null);

                    Field nameField = RoxVariant.class.getDeclaredField("f");
                    nameField.setAccessible(true);
                    nameField.set(variant, name);
                    nameField.setAccessible(false);

                    flags.put(name, variant);
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as unchecked; reflection errors below are only printed,
            // and the flags collected so far are returned.
            throw new RuntimeException("Error while collecting feature flags. make sure you have the class" + getFeatureFlagsClassName() + " in your project", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return flags;
    }
}
