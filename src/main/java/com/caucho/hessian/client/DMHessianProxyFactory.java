package com.caucho.hessian.client;

/**
 * Creates the Hessian proxies of one server: a remote interface named
 * <code>name</code> in the interface package, served at the base URL + name.
 */
public class DMHessianProxyFactory extends HessianProxyFactory {

    private String _interfacePackage = null;

    private String _baseUrl = null;

    public DMHessianProxyFactory(String interfacePackage, String baseUrl) {

        _interfacePackage = interfacePackage;
        _baseUrl = baseUrl;
    }

    public Object createObject(String name) throws Exception {

        return create(Class.forName(_interfacePackage + "." + name),
                _baseUrl + name);
    }
}
