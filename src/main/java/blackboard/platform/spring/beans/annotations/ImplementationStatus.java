/*
 * Runtime-retained, documented marker for methods that records one or more development stages
 * drawn from the Status enum.
 */
package blackboard.platform.spring.beans.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ImplementationStatus {
    @SuppressWarnings({"PublicInnerClass"})
    public enum Status {Stub, Skeleton, Design, ReadyForProduction, Complete}

    // An array, so one method can carry several stages at once.
    Status[] value();
}
