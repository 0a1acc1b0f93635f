/*
 * Builds a TLS socket factory whose server trust accepts a chain if the platform's default trust
 * store or any of the given BKS keystores from the app's assets validates it. The constructor
 * wraps one combined trust manager in an SSLContext, and every createSocket and cipher-suite
 * method hands off to that context's own socket factory or parameters. Keystores that fail to load
 * are logged and skipped, so the factory still works with the default trust store alone.
 */
package ca.solvaren.mobile.net.ssl;

import android.content.Context;

import ca.solvaren.mobile.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomKeyStoreSSLSocketFactory extends SSLSocketFactory {

    /**
     * Created during field initialisation, so a missing "TLS" protocol surfaces as
     * NoSuchAlgorithmException from the constructor; the context is initialised once, in the
     * constructor.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Names a keystore file under the assets "ssl/" folder and the password used to open it; only
     * loadCustomKeystore reads the fields.
     */
    public static class CustomKeystore {
        private final String filename;
        private final String password;

        public CustomKeystore(String file, String pass) {
            filename = file;
            password = pass;
        }
    }

    private class CustomKeyStoreTrustManager implements X509TrustManager {

        private List<X509TrustManager> trustManagers = new LinkedList<X509TrustManager>();

        /**
         * Collects X509 trust managers in a fixed order: the platform default first, since init
         * with a null KeyStore selects the system trust store, then one per keystore that loaded,
         * in list order. An empty keystores list gives just the default managers.
         */
        CustomKeyStoreTrustManager(Context context, List<CustomKeystore> keystores) throws NoSuchAlgorithmException, KeyStoreException {
            List<TrustManagerFactory> factories = new LinkedList<TrustManagerFactory>();
            TrustManagerFactory defaultFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultFactory.init((KeyStore) null);
            factories.add(defaultFactory);

            for(CustomKeystore keystore : keystores) {
                KeyStore loaded_keystore = loadCustomKeystore(context, keystore);
                if(loaded_keystore == null) {
                    continue;
                }
                TrustManagerFactory customFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                customFactory.init(loaded_keystore);
                factories.add(customFactory);
            }

            for(TrustManagerFactory factory : factories) {
                for(TrustManager manager : factory.getTrustManagers()) {
                    if(manager instanceof X509TrustManager) {
                        trustManagers.add((X509TrustManager) manager);
                    }
                }
            }

            // Construction fails instead, because checkClientTrusted reads element 0 and
            // checkServerTrusted would reject every chain.
            if(trustManagers.size() == 0) {
                throw new SecurityException("No x509 trust managers found!");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked only against the first collected manager, which comes from
            // the default factory when it yields one.
            trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Accepts on the first manager that does not throw, and each rejection is swallowed so
            // the next store gets a chance. Example: a server certificate present only in the
            // second custom keystore fails the default manager and the first custom one, then
            // passes the third manager.
            for(X509TrustManager manager : trustManagers) {
                try {
                    manager.checkServerTrusted(chain, authType);
                    return;
                } catch(CertificateException ignored) {}
            }

            // Reached only when every manager rejected the chain; the individual reasons are not
            // kept.
            throw new CertificateException("Server not trusted!");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Concatenates the issuers of all managers in order, keeping duplicates that appear in
            // more than one store.
            List<X509Certificate> accepted = new LinkedList<X509Certificate>();
            for(X509TrustManager manager : trustManagers) {
                accepted.addAll(Arrays.asList(manager.getAcceptedIssuers()));
            }

            return accepted.toArray(new X509Certificate[accepted.size()]);
        }
    }

    public CustomKeyStoreSSLSocketFactory(Context context, List<CustomKeystore> keystores)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // No key managers are given, so the sockets present no client certificate; a null
        // SecureRandom lets the provider pick its default.
        sslContext.init(null, new TrustManager[]{ new CustomKeyStoreTrustManager(context, keystores) }, null);
    }

    /**
     * Opens assets/ssl/<filename> as a BKS store; any failure, such as a missing file, a wrong
     * password or an unsupported type, is logged and becomes null, which the trust manager
     * constructor skips.
     */
    private KeyStore loadCustomKeystore(Context context, CustomKeystore keystore) {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream keyStoreStream = context.getAssets().open("ssl/" + keystore.filename);
            keyStore.load(keyStoreStream, keystore.password.toCharArray());
            keyStoreStream.close();
            return keyStore;
        } catch (Exception e) {
            Logger.getInstance(context).error("SSL", "Failed to load custom keystore: " + e.getMessage(), e.getCause());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getDefaultSSLParameters().getCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSupportedSSLParameters().getCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Each socket method delegates to the context's factory, so every socket uses the combined
        // trust manager.
        return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }
}
