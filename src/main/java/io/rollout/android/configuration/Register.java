package io.rollout.android.configuration;

import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxEnumVariant;
import io.rollout.flags.RoxVariant;
import io.rollout.remoteconfiguration.RoxRemoteConfiguration;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationRepository;

import java.lang.reflect.Field;

public class Register {
    private FeatureFlagsRepository featureFlagsRepository;
    private RoxRemoteConfigurationRepository remoteConfigurationRepository;

    public Register(FeatureFlagsRepository featureFlagsRepository,
                    RoxRemoteConfigurationRepository remoteConfigurationRepository) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
    }

    /**
     * Only public fields, including inherited ones, are registered, because getFields returns
     * nothing else. A null or unreadable field value throws, which stops the loop for the
     * remaining fields.
     */
    public void handleContainer(RoxContainer container) {
        Field[] fields = container.getClass().getFields();
        String namespase = container.getNamespace();
        // A null namespace falls back to the class's fully qualified name. An empty namespace
        // leaves each field's bare name unprefixed.
        if (namespase == null) {
            namespase = container.getClass().getName();
        }
        try {
            for (int i = 0; i < fields.length; i++) {
                String name;
                Field field;
                field = fields[i];
                name = field.getName();
                if (RoxVariant.class.isAssignableFrom(field.getType())) {
                    String fullName = name;
                    if(!namespase.equalsIgnoreCase("")){
                        // For example, namespace "app" and field "darkMode" give the name
                        // "app.darkMode".
                        fullName = String.format("%s.%s", namespase, name);
                    }
                    RoxVariant flag = (RoxVariant) field.get(container);
                    flag.setName(fullName);
                    featureFlagsRepository.addFeatureFlag(flag);
                }
                // These checks are separate ifs, not else-ifs, so a field type matching more than
                // one check is registered once for each.
                if (RoxRemoteConfiguration.class.isAssignableFrom(field.getType())) {
                    String fullName = name;
                    if(!namespase.equalsIgnoreCase("")){
                        fullName = String.format("%s.%s", namespase, name);
                    }
                    RoxRemoteConfiguration remoteConfiguration = (RoxRemoteConfiguration) field.get(container);
                    remoteConfiguration.setName(fullName);
                    remoteConfigurationRepository.addRemoteVariable(remoteConfiguration,fullName);
                }
                if (RoxEnumVariant.class.isAssignableFrom(field.getType())) {
                    String fullName = name;
                    if(!namespase.equalsIgnoreCase("")){
                        fullName = String.format("%s.%s", namespase, name);
                    }
                    RoxEnumVariant enumVariant = (RoxEnumVariant) field.get(container);
                    // Enum variants are stored as their raw variant, so they share the same
                    // repository and naming as plain flags.
                    RoxVariant flag = enumVariant.getRawVariant();
                    flag.setName(fullName);
                    featureFlagsRepository.addFeatureFlag(flag);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}
