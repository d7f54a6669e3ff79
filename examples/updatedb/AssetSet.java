package updatedb;

/** The set class that the example products extend (see the product xml files). */
public class AssetSet implements java.rmi.Remote {
}
