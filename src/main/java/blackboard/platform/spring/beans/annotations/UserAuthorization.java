package blackboard.platform.spring.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Marks controller classes or handler methods whose processing should be interrupted if the
 * current user does not have the specified permissions.
 * </p>
 * <br>
 * Example use:
 * <pre>{@code
 * @Controller
 * public class SomeClass {
 *
 *  @RequestMapping("/otherPath")
 *  @UserAuthorization(value={"blackboard.platform.user.modify", "blackboard.platform.user.view"}, any=true)
 *  public ModelAndView doOtherStuff() {
 *    //If the user has one of the listed permission, this method will be called
 *  }
 *
 * }
 * }</pre>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UserAuthorization {
    /**
     * An array of permissions to test the user against.
     *
     * @return The list of permissions.
     */
    String[] value();

    /**
     * When this field is true, instead of requiring that all permissions are present
     * the user need only have any of the specified permissions.
     *
     * @return a boolean, false to require all permissions, true to only require one.
     */
    boolean any() default false;
}
