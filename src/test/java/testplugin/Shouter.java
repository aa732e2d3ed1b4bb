package testplugin;

/** An extension point of the test plug-in. */
public interface Shouter
{
  String shout(String text);
}
