/*
 * Builds one version snapshot when init runs after construction and returns that same object on
 * every later getVersion call. Values come from configured properties, the Spring environment,
 * optional build and git metadata, and the starter's packaged pom.properties. resolve fills the
 * object first, then derives a display string from fields already set on it. Before init has run,
 * getVersion returns null.
 */
package my.com.calvono.rebana.version.business.service;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.version.api.vo.VersionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.info.GitProperties;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

public class VersionServiceImpl implements VersionService {

  private static final Logger LOG = LoggerFactory.getLogger(VersionServiceImpl.class);
  private static final String STARTER_POM_PROPERTIES =
      "/META-INF/maven/my.com.calvono.rebana/calvono-rebana-spring-boot-starter/pom.properties";

  private final RebanaProperties properties;
  private final ObjectProvider<BuildProperties> buildProperties;
  private final ObjectProvider<GitProperties> gitProperties;
  private final Environment environment;

  /**
   * Assigned once by init, so every caller receives this same instance and later changes to the
   * sources are not picked up.
   */
  private VersionInfo versionInfo;

  public VersionServiceImpl(
      RebanaProperties properties,
      ObjectProvider<BuildProperties> buildProperties,
      ObjectProvider<GitProperties> gitProperties,
      Environment environment) {
    this.properties = properties;
    this.buildProperties = buildProperties;
    this.gitProperties = gitProperties;
    this.environment = environment;
  }

  @PostConstruct
  public void init() {
    this.versionInfo = resolve();
    LOG.info("Version: {}", versionInfo.getDisplayVersion());
  }

  @Override
  public VersionInfo getVersion() {
    return versionInfo;
  }

  private VersionInfo resolve() {
    RebanaProperties.Version config = properties.getVersion();
    // getIfAvailable gives null when no such bean exists, so both values are null-checked below
    // instead of failing startup.
    BuildProperties build = buildProperties.getIfAvailable();
    GitProperties git = gitProperties.getIfAvailable();

    VersionInfo info = new VersionInfo();
    info.setFrontendVersion(config.getFrontend());
    info.setBuildNumber(config.getBuildNumber());
    info.setStarterVersion(resolveStarterVersion());
    info.setProfiles(Arrays.asList(environment.getActiveProfiles()));

    // spring.application.name and the configured backend version win; BuildProperties
    // only fills in values that are not set.
    String application = environment.getProperty("spring.application.name");
    String backendVersion = config.getBackend();
    // Example: with no spring.application.name and no configured backend version, both the name
    // and the version come from build info. Build time has no other source and stays null without
    // it.
    if (build != null) {
      if (application == null) {
        application = build.getName();
      }
      if (backendVersion == null) {
        backendVersion = build.getVersion();
      }
      if (build.getTime() != null) {
        info.setBuildTime(build.getTime().toString());
      }
    }
    info.setApplication(application);
    info.setBackendVersion(backendVersion);

    // Without git info the commit stays null, which displayVersion treats as absent.
    if (git != null) {
      info.setGitCommit(git.getShortCommitId());
      info.setGitBranch(git.getBranch());
    }

    // Must run last, because it reads the backend version, build number and commit already stored
    // on info.
    info.setDisplayVersion(displayVersion(info));
    return info;
  }

  /**
   * Starts with the backend version, or dev when it is blank, then adds a bracketed suffix for
   * whichever of build number and commit have text. Example: 1.2.0, build 45 and commit abc1234
   * give "1.2.0 (build 45, abc1234)"; no backend and only commit abc1234 give "dev (abc1234)";
   * neither build nor commit gives just the version.
   */
  private String displayVersion(VersionInfo info) {
    StringBuilder display = new StringBuilder();
    display.append(StringUtils.hasText(info.getBackendVersion()) ? info.getBackendVersion() : "dev");
    boolean hasBuild = StringUtils.hasText(info.getBuildNumber());
    boolean hasCommit = StringUtils.hasText(info.getGitCommit());
    if (hasBuild || hasCommit) {
      display.append(" (");
      if (hasBuild) {
        display.append("build ").append(info.getBuildNumber());
      }
      if (hasBuild && hasCommit) {
        display.append(", ");
      }
      if (hasCommit) {
        display.append(info.getGitCommit());
      }
      display.append(")");
    }
    return display.toString();
  }

  private String resolveStarterVersion() {
    // The leading slash makes the path absolute on the classpath. A missing resource yields null
    // rather than an exception, so the starter version is simply left unset.
    try (InputStream in = VersionServiceImpl.class.getResourceAsStream(STARTER_POM_PROPERTIES)) {
      if (in == null) {
        return null;
      }
      Properties props = new Properties();
      props.load(in);
      return props.getProperty("version");
    } catch (Exception e) {
      // Any read or parse failure is logged only at debug level and treated like a missing file.
      LOG.debug("Unable to read starter pom.properties", e);
      return null;
    }
  }
}
