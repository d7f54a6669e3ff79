package updatedb;

/** Product demoext's set class: UpdateDB rewrites it to extend DemoAssetSet. */
public class DemoExtAssetSet implements java.rmi.Remote {
}
