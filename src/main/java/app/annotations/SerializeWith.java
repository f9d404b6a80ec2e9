package app.annotations;

import com.fasterxml.jackson.databind.JsonSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface SerializeWith {
    // Defaults to the base class itself, so an annotation without an explicit value names JsonSerializer
    // rather than a subclass.
    Class<? extends JsonSerializer> value() default JsonSerializer.class;
}
