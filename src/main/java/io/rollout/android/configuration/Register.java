/*
 * Registers the flag and remote-configuration objects held in a container's public fields under
 * namespaced names. A Register is built with the two repositories it fills. handleContainer
 * reflects over the container, names each matching field value and hands it to the matching
 * repository.
 */
package io.rollout.android.configuration;

import io.rollout.configuration.RoxContainer;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;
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
     * The namespace is taken from the argument, then from the container's own namespace, then from
     * the container's fully qualified class name, so one is always resolved. An empty string turns
     * off prefixing.
     */
    public void handleContainer(String namespace, RoxContainer container) {
        Field[] fields = container.getClass().getFields();
        String resolvedNamespace = namespace != null ? namespace : container.getNamespace();
        if (resolvedNamespace == null) {
            resolvedNamespace = container.getClass().getName();
        }
        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String name = field.getName();
                if (RoxStringBase.class.isAssignableFrom(field.getType())) {
                    String fullName = name;
                    if(!resolvedNamespace.equalsIgnoreCase("")){
                        // With namespace "app" and field "showBanner" the flag is named
                        // "app.showBanner". With namespace "" it stays "showBanner".
                        fullName = String.format("%s.%s", resolvedNamespace, name);
                    }
                    RoxStringBase flag = (RoxStringBase) field.get(container);
                    flag.setName(fullName);
                    featureFlagsRepository.addFeatureFlag(flag);
                }
                // This check is separate from the one above, so a field whose type fits both base
                // types is registered in both repositories.
                if (RoxRemoteConfiguration.class.isAssignableFrom(field.getType())) {
                    String fullName = name;
                    if(!resolvedNamespace.equalsIgnoreCase("")){
                        fullName = String.format("%s.%s", resolvedNamespace, name);
                    }
                    RoxRemoteConfiguration remoteConfiguration = (RoxRemoteConfiguration) field.get(container);
                    remoteConfiguration.setName(fullName);
                    remoteConfigurationRepository.addRemoteVariable(remoteConfiguration,fullName);
                }
            }
        } catch (Exception x) {
            // Any failure, such as a null field value or an inaccessible field, ends the loop
            // here, so the remaining fields stay unregistered.
            x.printStackTrace();
        }
    }
}
