// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

/**
 * What the host knows of the plug-in that a source comes from.
 */
public class ExtensionSourceInfo
{
}
