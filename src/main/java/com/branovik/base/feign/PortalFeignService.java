package com.branovik.base.feign;

import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Client of the portal service.
 */
@FeignClient(name = "portal")
public interface PortalFeignService {

    /**
     * Keys of the todo topics the registrar subscribes to.
     */
    @GetMapping("/portal/todo/topicKeys")
    Set<String> getTodoTopicKeys();
}
