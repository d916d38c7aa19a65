/*
 * Spring calls setApplicationContext when it creates this bean, and the context is stored in a
 * static field so static code can look beans up by class.
 */
package com.nordeno.identity.data.utilities;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Hands Spring beans to static code (EncryptionUtil) that cannot take them by injection.
 */
@Component
public class BeanUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(final ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(final Class<T> beanClass) {
        // Until Spring has set the context, context is null and this call throws a
        // NullPointerException.
        return context.getBean(beanClass);
    }
}
