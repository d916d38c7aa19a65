/*
 * Serves usage data under /rs/usage, either as a single JSON snapshot from UsageService or as a
 * server-sent event stream. The streaming endpoint registers the caller with the service, passing
 * the client's remote address, and returns the SseEmitter the service creates, which Spring holds
 * open so events can be pushed to it later.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.UsageService;
import com.nordeno.identity.common.beans.rest.UsageDataRB;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/rs/usage")
@Slf4j
public class UsageController {
  private final UsageService usageService;

  @Autowired
  public UsageController(UsageService usageService) {
    this.usageService = usageService;
  }

  @GetMapping(produces = "application/json")
  public UsageDataRB getCurrentUsage() {
    return usageService.getCurrentUsage();
  }

  @GetMapping(value = "/listen", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
  public SseEmitter listenForUsage(HttpServletRequest request) {
    // getRemoteAddr gives the address of the immediate peer, so all clients behind the same proxy
    // report the proxy's address.
    return usageService.addListener(request.getRemoteAddr());
  }
}
