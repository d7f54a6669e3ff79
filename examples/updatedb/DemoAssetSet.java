package updatedb;

/** Product demo's set class: UpdateDB rewrites it to extend AssetSet. */
public class DemoAssetSet implements java.rmi.Remote {
}
