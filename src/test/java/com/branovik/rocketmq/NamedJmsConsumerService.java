package com.branovik.rocketmq;

import com.branovik.base.jms.JmsConsumerService;

import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

/**
 * The including service's JmsConsumerService in the tests and the example: each handler call is
 * handed on with the handler's name and the message.
 */
public final class NamedJmsConsumerService {

    private NamedJmsConsumerService() {
    }

    public static JmsConsumerService of(BiConsumer<String, String> handle) {
        return (JmsConsumerService) Proxy.newProxyInstance(JmsConsumerService.class.getClassLoader(),
                new Class<?>[] {JmsConsumerService.class}, (proxy, method, args) -> {
                    // toString, equals and hashCode go to the lambda, so the proxy prints and
                    // compares as it does.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(handle, args);
                    }
                    // Every JmsConsumerService method takes one String, so args[0] is the message.
                    handle.accept(method.getName(), (String) args[0]);
                    return null;
                });
    }
}
