/*
 * Runtime annotation giving a builder's build method name and setter prefix, defaulting to "build"
 * and "with"; BuilderSettings copies both values from an annotation instance into final fields.
 */
package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface BuilderConfig {
    String buildMethodName() default "build";
    String withPrefix() default "with";

    class BuilderSettings {
        public final String buildMethodName;
        public final String withPrefix;

        public BuilderSettings(BuilderConfig buildConfig) {
            buildMethodName = buildConfig.buildMethodName();
            withPrefix = buildConfig.withPrefix();
        }
    }
}
