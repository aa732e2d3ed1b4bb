package blackboard.platform.spring.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This ExtensionRef annotation can be used on a function parameter, or a Blackboard spring managed bean field.
 *
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtensionRef {
    // Both attributes have defaults, so the bare annotation is valid on a parameter or a field.
    public String value() default "";
    public boolean required() default false;
}
