// Stand-in for the host server's part in starting this bundle: an OSGi framework (Apache Felix) and
// the calls to Activator.start and Activator.stop. It is an example, not part of the agent.
package host;

import coldfusion.monitor.activator.Activator;

import java.io.File;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class HostExample {

    private final Framework framework;
    private final Activator activator = new Activator();

    /**
     * Starts a framework and the bundle on the server root folder that holds neo-monitoring.xml.
     */
    public HostExample(File rootDir) throws Exception {
        System.setProperty("coldfusion.rootdir", rootDir.getAbsolutePath());
        framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, new File(rootDir, "felix-cache").getAbsolutePath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        activator.start(framework.getBundleContext());
    }

    public void stop() throws Exception {
        activator.stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10000);
    }

    public static void main(String[] args) throws Exception {
        HostExample host = new HostExample(new File(args.length > 0 ? args[0] : "."));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
