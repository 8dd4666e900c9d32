/*
 * Registers MicroTxXaServerInterceptor with Spring MVC without path patterns, so its preHandle,
 * postHandle and afterCompletion run for every request mapped to a handler.
 */
package com.oracle.microtx.springboot.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class ServerInterceptorConfig implements WebMvcConfigurer {

    @Autowired
    private MicroTxXaServerInterceptor microTxXaServerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(microTxXaServerInterceptor);
    }
}
