// Stand-in for the maker's OSGi utility library: service look-ups in the OSGi service registry.
package com.sonymobile.cs.osgi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Looks up services through a bundle context. Without a bundle context nothing is found.
 */
public class OSGiServiceLookUpUtil implements OSGiServiceLookUp {

    private final BundleContext aContext;

    /**
     * Looks up through the context of the bundle that loaded the class.
     *
     * @param pClass a class of the bundle
     */
    public OSGiServiceLookUpUtil(Class<?> pClass) {
        this(getBundleContextFromClass(pClass));
    }

    /**
     * Looks up through the given context.
     *
     * @param pContext the bundle context, may be null
     */
    public OSGiServiceLookUpUtil(BundleContext pContext) {
        aContext = pContext;
    }

    /**
     * @param pClass a class
     * @return the context of the bundle that loaded the class, or null
     */
    public static BundleContext getBundleContextFromClass(Class<?> pClass) {
        Bundle vBundle = FrameworkUtil.getBundle(pClass);
        return vBundle == null ? null : vBundle.getBundleContext();
    }

    @Override
    public <T> T getService(Class<T> pClass) {
        List<T> vServices = getServices(pClass);
        return vServices.isEmpty() ? null : vServices.get(0);
    }

    /**
     * @param <T> the service type
     * @param pClass the service interface
     * @return the services, highest ranking first, then in the order they were registered
     */
    public <T> List<T> getServices(Class<T> pClass) {
        List<T> vServices = new ArrayList<>();
        if (aContext == null) {
            return vServices;
        }
        try {
            ServiceReference<?>[] vReferences = aContext.getServiceReferences(pClass.getName(), null);
            if (vReferences != null) {
                Arrays.sort(vReferences, Collections.reverseOrder());
                for (ServiceReference<?> vReference : vReferences) {
                    vServices.add(pClass.cast(aContext.getService(vReference)));
                }
            }
        } catch (InvalidSyntaxException pEx) {
            throw new IllegalStateException(pEx);
        }
        return vServices;
    }
}
