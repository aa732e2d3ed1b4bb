/*
 * Exercises three interceptors directly through preHandle, using mock requests and HandlerMethods
 * built from small annotated classes, without a dispatcher. Before each test the user dana is
 * signed into the platform context. Afterwards the context is released and
 * bbconfig.production.rest is cleared.
 */
package blackboard.platform.spring.web.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.spring.beans.annotations.ImplementationStatus;
import blackboard.platform.spring.beans.annotations.ImplementationStatus.Status;
import blackboard.platform.spring.beans.annotations.UserAuthorization;
import blackboard.platform.spring.web.annotations.NoXSRF;
import blackboard.servlet.util.NonceHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;

/**
 * The rules of the XSRF, authorization and implementation status interceptors.
 */
public class InterceptorRulesTest
{
  /**
   * Runtime retention lets the status interceptor see it by reflection. The subclass in status()
   * names it as the REST controller annotation.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @interface FakeRestController
  {
  }

  /**
   * The class mapping /course is the nonce path used when a method mapping is ambiguous. The
   * class-level course.view applies to methods without their own UserAuthorization.
   */
  @RequestMapping("/course")
  @UserAuthorization("course.view")
  static class Handlers
  {
    @RequestMapping("/save") public void save() { }
    @RequestMapping({ "/a", "/b" }) public void twoPaths() { }
    @NoXSRF(reason = "public") @RequestMapping("/open") public void open() { }
    @UserAuthorization(value = { "a", "b" }, any = true) public void anyOf() { }
    @UserAuthorization({ "a", "b" }) public void allOf() { }
    public void plain() { }
    @ImplementationStatus(Status.Complete) public void complete() { }
    @ImplementationStatus(Status.ReadyForProduction) public void ready() { }
    @ImplementationStatus({ Status.Complete, Status.Stub }) public void mixed() { }
    @ImplementationStatus(Status.Design) public void design() { }
  }

  /**
   * No class mapping, so a two-path method has no single path to fall back on.
   */
  static class Unmapped
  {
    @RequestMapping({ "/a", "/b" }) public void twoPaths() { }
  }

  /**
   * Treated as a REST controller in the status rules, where a method without a status is refused.
   */
  @FakeRestController
  static class Rest
  {
    public void plain() { }
    @ImplementationStatus(Status.Complete) public void complete() { }
  }

  private final User _user = new User("dana");

  @Before
  public void signIn()
  {
    ContextManagerFactory.getInstance().getContext().setUser(_user);
  }

  @After
  public void release()
  {
    ContextManagerFactory.getInstance().releaseContext();
    System.clearProperty("bbconfig.production.rest");
  }

  private static HandlerMethod handler(Class<?> type, String method) throws Exception
  {
    // A fresh instance of the class plus its public no-argument method by name.
    return new HandlerMethod(type.getDeclaredConstructor().newInstance(), type.getMethod(method));
  }

  private static boolean xsrf(MockHttpServletRequest request, HandlerMethod handler) throws Exception
  {
    return new XSRFInterceptor().preHandle(request, new MockHttpServletResponse(), handler);
  }

  private static void assertRefused(MockHttpServletRequest request, HandlerMethod handler) throws Exception
  {
    try
    {
      xsrf(request, handler);
      // Any return without BbSecurityException counts as a failure, whatever the boolean.
      fail("passed without a valid nonce");
    }
    catch (BbSecurityException expected)
    {
      // refused
    }
  }

  @Test
  public void xsrfChecksChangingMethodsAgainstTheMappingNonce() throws Exception
  {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/save");
    // GET is not checked, so no nonce is needed.
    assertTrue(xsrf(request, handler(Handlers.class, "save")));

    // Lower-case post is still treated as a changing method.
    request = new MockHttpServletRequest("post", "/save");
    assertRefused(request, handler(Handlers.class, "save"));
    // A nonce issued in the same session for the method's own mapping /save passes.
    request.addParameter("nonce", NonceHelper.issueNonce(request.getSession(), "/save"));
    assertTrue(xsrf(request, handler(Handlers.class, "save")));

    // a method mapping with two values falls back to the controller's
    request = new MockHttpServletRequest("DELETE", "/a");
    // Issued for the class mapping /course, because /a and /b give no single path.
    request.addParameter("nonce", NonceHelper.issueNonce(request.getSession(), "/course"));
    assertTrue(xsrf(request, handler(Handlers.class, "twoPaths")));
    try
    {
      // Neither method nor class gives a single path, so the interceptor throws
      // IllegalArgumentException rather than a security exception.
      xsrf(new MockHttpServletRequest("PUT", "/a"), handler(Unmapped.class, "twoPaths"));
      fail("bad mapping accepted");
    }
    catch (IllegalArgumentException expected)
    {
      // a setup error
    }
  }

  @Test
  public void xsrfExemptions() throws Exception
  {
    // @NoXSRF lets a POST pass without any nonce.
    assertTrue(xsrf(new MockHttpServletRequest("POST", "/open"), handler(Handlers.class, "open")));
    MockHttpServletRequest request = new MockHttpServletRequest("PATCH", "/save");
    // The string "true" is refused; the attribute passes once it holds Boolean.TRUE.
    request.setAttribute(XSRFInterceptor.NO_XSRF_REQUIRED, "true");
    assertRefused(request, handler(Handlers.class, "save"));
    request.setAttribute(XSRFInterceptor.NO_XSRF_REQUIRED, Boolean.TRUE);
    assertTrue(xsrf(request, handler(Handlers.class, "save")));
  }

  @Test
  public void xsrfHeaderAndAjaxFallback() throws Exception
  {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/save");
    String ajax = NonceHelper.issueAjaxNonce(request.getSession());
    // A header matching the session's Ajax nonce passes without a form nonce.
    request.addHeader("X-Blackboard-XSRF", ajax);
    assertTrue(xsrf(request, handler(Handlers.class, "save")));

    // a wrong header is refused even with a valid form nonce
    request = new MockHttpServletRequest("POST", "/save");
    // An Ajax nonce exists in the session, so the forged header is compared with it and fails
    // despite the valid form nonce.
    NonceHelper.issueAjaxNonce(request.getSession());
    request.addParameter("nonce", NonceHelper.issueNonce(request.getSession(), "/save"));
    request.addHeader("X-Blackboard-XSRF", "forged");
    assertRefused(request, handler(Handlers.class, "save"));

    // an Ajax request without the header falls back to the form nonce
    request = new MockHttpServletRequest("POST", "/save");
    // Lower-case header name and value still mark the request as Ajax; with no nonce at all it is
    // refused.
    request.addHeader("x-requested-with", "xmlhttprequest");
    assertRefused(request, handler(Handlers.class, "save"));
    request.addParameter("nonce", NonceHelper.issueNonce(request.getSession(), "/save"));
    assertTrue(xsrf(request, handler(Handlers.class, "save")));
  }

  private static boolean authorized(Class<?> type, String method) throws Exception
  {
    try
    {
      return new UserAuthorizationInterceptor().preHandle(new MockHttpServletRequest(), new MockHttpServletResponse(),
                                                          handler(type, method));
    }
    catch (AccessException e)
    {
      // A refusal arrives as AccessException, whose message is "Access denied. " followed by the
      // entitlements it carries.
      assertEquals("Access denied. " + e.getEntitlements(), e.getMessage());
      return false;
    }
  }

  @Test
  public void authorizationNeedsAllOrAnyEntitlements() throws Exception
  {
    SecurityUtil.grantEntitlements(_user, "a");
    // With only a granted, any = true passes and the default all-of rule fails.
    assertTrue(authorized(Handlers.class, "anyOf"));
    assertFalse(authorized(Handlers.class, "allOf"));
    SecurityUtil.grantEntitlements(_user, "a", "b");
    assertTrue(authorized(Handlers.class, "allOf"));
    // the controller's annotation applies where the method has none
    assertFalse(authorized(Handlers.class, "plain"));
    SecurityUtil.grantEntitlements(_user, "course.view");
    assertTrue(authorized(Handlers.class, "plain"));
    // Unmapped has no authorization annotation on method or class, so it passes.
    assertTrue(authorized(Unmapped.class, "twoPaths"));
  }

  private static int status(Class<?> type, String method) throws Exception
  {
    // Overriding the package-private hook makes FakeRestController count as the REST controller
    // annotation, so Rest is judged as one.
    ImplementationStatusInterceptor interceptor = new ImplementationStatusInterceptor()
    {
      @Override
      String getRestControllerAnnotationName()
      {
        return FakeRestController.class.getName();
      }
    };
    MockHttpServletResponse response = new MockHttpServletResponse();
    boolean passed = interceptor.preHandle(new MockHttpServletRequest("GET", "/x"), response, handler(type, method));
    // Ties the boolean to the status: passing leaves 200, and a refusal sets something else.
    assertEquals(passed, response.getStatus() == 200);
    return response.getStatus();
  }

  @Test
  public void implementationStatusRules() throws Exception
  {
    // Outside REST controllers, methods with no status, Complete or ReadyForProduction pass.
    // Design, or a list containing Stub, gives 403.
    assertEquals(200, status(Handlers.class, "plain"));
    assertEquals(200, status(Handlers.class, "complete"));
    assertEquals(200, status(Handlers.class, "ready"));
    assertEquals(403, status(Handlers.class, "mixed"));
    assertEquals(403, status(Handlers.class, "design"));
    assertEquals(403, status(Rest.class, "plain"));
    assertEquals(200, status(Rest.class, "complete"));
    // With the production REST setting false, both earlier refusals pass; release() clears the
    // property.
    System.setProperty("bbconfig.production.rest", "false");
    assertEquals(200, status(Handlers.class, "design"));
    assertEquals(200, status(Rest.class, "plain"));
  }
}
