package app.annotations;

import com.fasterxml.jackson.databind.deser.w_2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface DeserializeWith {
    // No default, so every use must name a w_2 subclass.
    Class<? extends w_2> value();
}
