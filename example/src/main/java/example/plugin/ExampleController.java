/*
 * Spring MVC handlers, each answering on its own and sharing only the injected BundleManager.
 * Between them they cover context values, id parameters, extension references, localized messages,
 * authorization and implementation-status annotations, filtered JSON responses and multipart
 * upload. Under ExampleStart, HostFilter sets the platform context before every handler runs. That
 * is how the User and institution arguments are filled.
 */
package example.plugin;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.spring.beans.annotations.ContextValue;
import blackboard.platform.spring.beans.annotations.ExtensionRef;
import blackboard.platform.spring.beans.annotations.ImplementationStatus;
import blackboard.platform.spring.beans.annotations.UserAuthorization;
import blackboard.platform.spring.service.BundleManager;
import blackboard.platform.spring.web.annotations.IdParam;
import blackboard.platform.spring.web.annotations.ResponseFilter;
import blackboard.platform.spring.web.json.CustomJsonResponseFilterHelper;
import blackboard.platform.spring.web.multipart.SpringMultipartRequest;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * One handler for each part of the library.
 */
@Controller
public class ExampleController
{
  @Autowired
  private BundleManager _bundleManager;

  @RequestMapping("/home")
  public String home(@ContextValue User user, Model model)
  {
    // The view named home gets the user name as model attribute userName.
    model.addAttribute("userName", user.getUserName());
    return "home";
  }

  @RequestMapping("/files/{name}")
  @ResponseBody
  public String file(@PathVariable String name)
  {
    // Echoes the {name} path segment as the response body.
    return name;
  }

  @RequestMapping("/whoami")
  @ResponseBody
  public String whoami(Context ctx, @ContextValue User user, @ContextValue("institution") String institution)
  {
    // The last part compares by reference, showing whether the injected Context and the
    // @ContextValue User resolve to the same object.
    return _bundleManager.getMessage("greeting", user.getUserName()) + " " + institution + " " +
           (ctx.getUser() == user);
  }

  @RequestMapping("/required")
  @ResponseBody
  public String required(@ContextValue(value = "missing", required = true) String missing)
  {
    // HostFilter sets no attribute named missing, so under ExampleStart this shows how an absent
    // required context value is treated.
    return missing;
  }

  @RequestMapping("/user")
  @ResponseBody
  public String user(@IdParam(value = "id", required = true) User user,
                     @IdParam(value = "id", dataType = User.class) Id[] ids)
  {
    // Both parameters read the same id request parameter: one loads the User, the other gives the
    // raw Id typed as User, of which the first is shown. ExampleStart's prepareHost stores the
    // users this can load.
    return user.getUserName() + " " + ids[0].getExternalString();
  }

  @RequestMapping("/greeters")
  @ResponseBody
  public String greeters(@ExtensionRef Greeter greeter,
                         @ExtensionRef("example.plugin.greeter") Collection<Greeter> all)
  {
    // The single Greeter is resolved by type and the collection by the point id. With HelloGreeter
    // as the one extension the answer is "Hello, extensions (1)".
    return greeter.greet("extensions") + " (" + all.size() + ")";
  }

  @RequestMapping(value = "/greet", method = RequestMethod.POST)
  @ResponseBody
  public String greet(@RequestParam String name)
  {
    // HostFilter issues the home page a form nonce bound to /greet, the mapping of this POST
    // handler.
    return _bundleManager.getMessage("greeting", name);
  }

  @RequestMapping("/reports")
  @UserAuthorization(value = { "course.reports.view", "system.admin" }, any = true)
  @ResponseBody
  public String reports()
  {
    return "reports";
  }

  @RequestMapping("/admin")
  @UserAuthorization("system.admin")
  @ResponseBody
  public String admin()
  {
    return "admin";
  }

  @RequestMapping("/draft")
  @ImplementationStatus(ImplementationStatus.Status.Stub)
  @ResponseBody
  public String draft()
  {
    return "draft";
  }

  /** ?hide=name leaves that property out through the helper, whatever fields were asked for. */
  @RequestMapping("/org")
  @ResponseFilter(type = Org.class)
  public ResponseEntity<Org> org(@RequestParam(required = false) String hide)
  {
    // Without hide nothing is overridden. With ?hide=secret, Org is written with its secret
    // property left out.
    if (hide != null)
    {
      CustomJsonResponseFilterHelper.Factory.getInstance()
        .setOverrideFields(Org.class, null, Collections.singleton(hide));
    }
    Org org = new Org("_7_1", "Example University", "s3cret", new Org.Owner("Alice", "alice@example.org"));
    // The processor keeps an entity's status and headers, so X-Org reaches the client along with
    // the filtered body.
    return ResponseEntity.ok().header("X-Org", org.getId()).body(org);
  }

  @RequestMapping(value = "/upload", method = RequestMethod.POST)
  @ResponseBody
  public String upload(MultipartHttpServletRequest request) throws Exception
  {
    // Wraps Spring's multipart request in the platform's MultipartRequest. The answer joins the
    // uploaded file's name, its length in bytes, the note field and the HAS_MODIFIED_FILES_PARAM
    // value.
    MultipartRequest upload = SpringMultipartRequest.getInstance(request);
    return upload.getFileName("file") + " " + upload.getFile("file").length() + " " +
           upload.getParameter("note") + " " + upload.getParameter(SpringMultipartRequest.HAS_MODIFIED_FILES_PARAM);
  }
}
