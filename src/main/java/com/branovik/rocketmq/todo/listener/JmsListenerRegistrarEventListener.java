package com.branovik.rocketmq.todo.listener;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@ConditionalOnProperty(value = "todo.pushType",havingValue = "mq",matchIfMissing = false)
@Component
public class JmsListenerRegistrarEventListener implements ApplicationListener<ApplicationReadyEvent> {

    @Value("${todo.enabled:false}")
    private boolean todoEnable;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        if(todoEnable){
            // The registrar is looked up at event time rather than injected.
            JmsListenerRegistrar registrar = event.getApplicationContext().getBean(JmsListenerRegistrar.class);
            registrar.initialRegisterAllListener();
        }
    }

}
