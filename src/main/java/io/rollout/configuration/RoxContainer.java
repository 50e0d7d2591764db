/*
 * Base for flag containers; its null namespace makes Register use the class name.
 */
package io.rollout.configuration;

public abstract class RoxContainer {

    public String getNamespace(){return null;}
}
