package blackboard.platform.spring.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The extension annotation can be used by developers to treat a Spring bean as
 * an implementation to provide the given extension point.  Multiple extensions
 * can be defined for a given class.
 *
 * @see ExtensionRef
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
    // Extension point identifiers served by the annotated bean; an array, so one class can provide
    // several extensions.
    String[] value();

    String module() default "";

    boolean singleton() default true;
    boolean safeEnough() default false;

}
