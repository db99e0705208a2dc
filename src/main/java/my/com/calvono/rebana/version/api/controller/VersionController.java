/*
 * Answers GET /api/version with the VersionInfo returned by VersionService. The controller keeps
 * no state of its own apart from the injected service.
 */
package my.com.calvono.rebana.version.api.controller;

import my.com.calvono.rebana.version.api.vo.VersionInfo;
import my.com.calvono.rebana.version.business.service.VersionService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the version snapshot taken at startup.
 */
@RestController
@RequestMapping("/api/version")
public class VersionController {

    private final VersionService versionService;

    /**
     * Spring passes the VersionService bean in through this constructor.
     */
    public VersionController(VersionService versionService) {
        this.versionService = versionService;
    }

    @GetMapping
    public VersionInfo getVersion() {
        return versionService.getVersion();
    }
}
