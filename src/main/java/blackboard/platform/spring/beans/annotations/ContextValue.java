package blackboard.platform.spring.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ContextValue annotation indicates that an argument
 * provided to a handler method is associated with a value
 * stored within the request context.
 * <br>
 * In order to detect resolvable arguments, an argument resolver must be
 * provided that is capable of resolving it.
 * <br>
 * Example use:
 * <pre>{@code
 * @Controller
 * public class SomeClass {
 *
 *  @RequestMapping("/somePath")
 *  public void doStuff(@ContextValue("important.variable") String someVariable) {
 *    //Have a variable named someVariable that is the value of important.variable from the Bb Context
 *  }
 *
 * }
 * }</pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ContextValue {
    /**
     * Key of the request context value bound to the annotated parameter, as in the example above.
     */
    String value() default "";

    /**
     * False by default; what a missing value does is decided by the argument resolver that reads
     * this flag.
     */
    boolean required() default false;
}
