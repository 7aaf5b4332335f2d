/*
 * Builds the four stages of the plan's pipeline as Bamboo Specs objects: build and test, a build
 * of the TLT services against a fresh snapshot of this library, a manually started release, and a
 * version bump after it. PlanSpec.plan calls getStages and hands the array to the plan, and Bamboo
 * runs stages in array order, so the manual release stage holds back the bump until someone starts
 * it. The release and bump stages read and write version numbers through the plan variables
 * maven.release.version and maven.next.version, which PlanSpec declares with empty defaults. Both
 * of those stages clone the release scripts repository named by the release.shortcuts variables
 * before running a script from it.
 */
package bamboo;

import com.atlassian.bamboo.specs.api.builders.AtlassianModule;
import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.pbc.ContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainer;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.PerBuildContainerForJob;
import com.atlassian.bamboo.specs.api.builders.plan.Job;
import com.atlassian.bamboo.specs.api.builders.plan.Stage;
import com.atlassian.bamboo.specs.api.builders.plan.artifact.Artifact;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.AllOtherPluginsConfiguration;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;
import com.atlassian.bamboo.specs.api.builders.repository.VcsRepositoryIdentifier;
import com.atlassian.bamboo.specs.api.builders.requirement.Requirement;
import com.atlassian.bamboo.specs.api.builders.task.AnyTask;
import com.atlassian.bamboo.specs.api.builders.task.Task;
import com.atlassian.bamboo.specs.builders.task.CheckoutItem;
import com.atlassian.bamboo.specs.builders.task.MavenTask;
import com.atlassian.bamboo.specs.builders.task.ScriptTask;
import com.atlassian.bamboo.specs.builders.task.VcsCheckoutTask;
import com.atlassian.bamboo.specs.model.task.ScriptTaskProperties;
import com.atlassian.bamboo.specs.util.MapBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state besides the constant below, so every getter builds a brand new Stage tree each
 * time it is called.
 */
public class BuildStage {

    /**
     * Alias of the repository name PlanSpec links to the plan; every checkout item in this class
     * refers to the repository by this name, so it must match a repository that plan() links.
     */
    public static final String REPOSITORY_NAME = PlanSpec.CATALOGUE_ENTITIES_REPOSITORY_NAME;


    /**
     * Returns the stages in the order Bamboo runs them, one after another, with each stage
     * starting only when the one before it has passed; reordering the array changes when each
     * stage runs, so bump must stay after release.
     */
    @NotNull
    Stage[] getStages() {
        return new Stage[]{getBuildAndTestStage(), getDependencyBuildsStage(), getReleaseStage(), getBumpVersionStage()};
    }

    /**
     * Bump stage, which runs after a release: the extractor reads the version now in pom.xml into
     * maven.release.version, keeping any -SNAPSHOT suffix because removeSnapshot is false; the
     * copy task puts that value into maven.next.version; the updater then advances
     * maven.next.version with its MAVENRELEASE strategy; and the script passes both values plus
     * the plan repository URL and branch to bump-version.sh. The four tasks must stay in this
     * order because each reads what the one before wrote, and JOB scope keeps all three variables
     * inside this job.
     */
    private Stage getBumpVersionStage() {
        // The inline script runs under /bin/sh on the Linux agents the requirements select; set -e
        // stops it at the first failing command and -v echoes each line into the build log. It
        // creates target/ before cloning so the clone path's parent exists, and it checks out the
        // release.shortcuts.version ref before calling the script. M3_HOME, JAVA_HOME and PATH
        // come from agent capability variables, which resolve only on agents that have the JDK 8
        // and Maven 3.3 capabilities the requirements demand.
        return new Stage("Bump version")
                .description("Bump version in pom.xml")
                .jobs(
                        new Job("Bump version", new BambooKey("BUMP"))
                                .description("Bump up version in pom.xml")
                                .tasks(
                                        new VcsCheckoutTask()
                                                .description("Checkout source")
                                                .checkoutItems(
                                                        new CheckoutItem().repository(new VcsRepositoryIdentifier()
                                                                .name(REPOSITORY_NAME))
                                                )
                                                .cleanCheckout(true),
                                        new AnyTask(new AtlassianModule("com.atlassian.bamboo.plugins.variable.updater.variable-updater-generic:variable-extractor"))
                                                .description("Retrieving released snapshot version")
                                                .configuration(new MapBuilder()
                                                        .put("overrideCustomised", "true")
                                                        .put("userDescription", "Retrieving released snapshot version")
                                                        .put("variable", "maven.release.version")
                                                        .put("removeSnapshot", "false")
                                                        .put("type", "custom")
                                                        .put("includeGlobals", "false")
                                                        .put("taskDisabled", "false")
                                                        .put("variableScope", "JOB")
                                                        .put("pomFile", "./pom.xml")
                                                        .build()),
                                        new AnyTask(new AtlassianModule("com.atlassian.bamboo.plugins.variable.updater.variable-updater-generic:copy-variable"))
                                                .description("Copy previous snapshot to next")
                                                .configuration(new MapBuilder()
                                                        .put("overrideCustomised", "true")
                                                        .put("userDescription", "Copy previous snapshot to next")
                                                        .put("variable", "maven.next.version")
                                                        .put("originVariable", "maven.release.version")
                                                        .put("type", "custom")
                                                        .put("includeGlobals", "true")
                                                        .put("taskDisabled", "false")
                                                        .put("variableScope", "JOB")
                                                        .build()),
                                        new AnyTask(new AtlassianModule("com.atlassian.bamboo.plugins.variable.updater.variable-updater-generic:variable-updater"))
                                                .description("Bumping next snapshot version")
                                                .configuration(new MapBuilder()
                                                        .put("overrideCustomised", "true")
                                                        .put("userDescription", "Bumping next snapshot version")
                                                        .put("variable", "maven.next.version")
                                                        .put("versionPattern", "")
                                                        .put("type", "custom")
                                                        .put("strategy", "MAVENRELEASE")
                                                        .put("includeGlobals", "false")
                                                        .put("taskDisabled", "false")
                                                        .put("variableScope", "JOB")
                                                        .build()),
                                        new ScriptTask()
                                                .description("Increase version")
                                                .interpreter(ScriptTaskProperties.Interpreter.BINSH_OR_CMDEXE)
                                                .inlineBody("" +
                                                        "\n" +
                                                        "            #!/bin/sh\n" +
                                                        "            set -e -v\n" +
                                                        "\n" +
                                                        "            mkdir -p target/\n" +
                                                        "            git clone ${bamboo.release.shortcuts.scm.url} target/release-shortcuts\n" +
                                                        "            ( cd target/release-shortcuts; git checkout ${bamboo.release.shortcuts.version} )\n" +
                                                        "\n" +
                                                        "\n" +
                                                        "            EXTRA_SCRIPT_ARGS=\"\"\n" +
                                                        "            if [[ \"false\" == \"true\" ]];then\n" +
                                                        "                EXTRA_SCRIPT_ARGS=\"-d\"\n" +
                                                        "            fi\n" +
                                                        "\n" +
                                                        "            ./target/release-shortcuts/scripts/bump-version.sh " +
                                                        "-a \"\" -p \"\" " +
                                                        "            -r \"${bamboo.maven.release.version}\" " +
                                                        "-n \"${bamboo.maven.next.version}\" -s \"${bamboo.planRepository.repositoryUrl}\" -b \"${bamboo.planRepository.branch}\" $EXTRA_SCRIPT_ARGS\n" +
                                                        "\n            "
                                                )
                                                .environmentVariables("M3_HOME=\"${bamboo.capability.system.builder.mvn3.Maven 3.3}\" JAVA_HOME=\"${bamboo.capability.system.jdk.JDK 8}\" PATH=\"${bamboo.capability.system.jdk.JDK 8}/bin:$PATH\" ")
                                                .workingSubdirectory(".")
                                )
                                .requirements(new Requirement("system.jdk.JDK 8"), new Requirement("system.builder.mvn3.Maven 3.3"), new Requirement("system.git.executable"), new Requirement("os").matchValue("Linux").matchType(Requirement.MatchType.EQUALS))
                );
    }

    /**
     * Release stage, marked manual so the plan pauses before it until a user starts it, and the
     * bump stage that follows waits with it. The extractor reads the pom version into
     * maven.release.version with removeSnapshot true, so a pom at 2.1.0-SNAPSHOT yields 2.1.0.
     * RESULT scope keeps that value on the build result instead of only inside this job.
     * release-version.sh then receives that version, the Maven settings named by the
     * maven.release.settings variable, and the plan repository URL.
     */
    private Stage getReleaseStage() {
        // The copy task gathers jars under entities/target whose names end in the release version,
        // for example those ending -2.1.0.jar, into target/artifact, where the shared
        // plugin-binary artifact picks them up with pattern *.* so later stages can download them.
        // The purge step is a final task, so it runs even when an earlier task failed. It removes
        // this project's installed artifacts from the local Maven repository under the release
        // profiles and discards Maven's output. It has no set -e and ends with exit 0, so it
        // cannot fail the job by itself.
        return new Stage("Release")
                .description("Release a new version")
                .manual(true)
                .jobs(
                        new Job("Release a new version", new BambooKey("RELEASE"))
                                .description("Release a new version of the plugin")
                                .artifacts(
                                        new Artifact()
                                                .name("plugin-binary")
                                                .copyPattern("*.*")
                                                .location("target/artifact")
                                                .shared(true))
                                .tasks(
                                        new VcsCheckoutTask()
                                                .description("Checkout source")
                                                .checkoutItems(
                                                        new CheckoutItem()
                                                                .repository(new VcsRepositoryIdentifier()
                                                                        .name(REPOSITORY_NAME))
                                                )
                                                .cleanCheckout(true),

                                        new AnyTask(new AtlassianModule("com.atlassian.bamboo.plugins.variable.updater.variable-updater-generic:variable-extractor"))
                                                .description("retrieve version from pom")
                                                .configuration(new MapBuilder()
                                                        .put("overrideCustomised", "true")
                                                        .put("userDescription", "retrieve version from pom")
                                                        .put("variable", "maven.release.version")
                                                        .put("removeSnapshot", "true")
                                                        .put("type", "custom")
                                                        .put("includeGlobals", "false")
                                                        .put("taskDisabled", "false")
                                                        .put("variableScope", "RESULT")
                                                        .put("pomFile", "./pom.xml")
                                                        .build()),
                                        new ScriptTask()
                                                .description("Release version")
                                                .interpreter(ScriptTaskProperties.Interpreter.BINSH_OR_CMDEXE)
                                                .inlineBody("" +
                                                        "\n" +
                                                        "        #!/bin/sh\n" +
                                                        "        set -e -v\n" +
                                                        "\n" +
                                                        "        mkdir -p target/\n" +
                                                        "        git clone ${bamboo.release.shortcuts.scm.url} target/release-shortcuts\n" +
                                                        "        ( cd target/release-shortcuts; git checkout ${bamboo.release.shortcuts.version} )\n" +
                                                        "\n" +
                                                        "        EXTRA_SCRIPT_ARGS=\"\"\n" +
                                                        "        if [[ \"false\" == \"true\" ]];then\n" +
                                                        "            EXTRA_SCRIPT_ARGS=\"-d\"\n" +
                                                        "        fi\n" +
                                                        "\n" +
                                                        "        ./target/release-shortcuts/scripts/release-version.sh -g \"\" -a \"-s ${bamboo.maven.release.settings} \" -p \"\" " +
                                                        "        -v \"${bamboo.maven.release.version}\" -s \"${bamboo.planRepository.repositoryUrl}\" -t \"\" $EXTRA_SCRIPT_ARGS\n" +
                                                        "\n        "
                                                )
                                                .environmentVariables("M3_HOME=\"${bamboo.capability.system.builder.mvn3.Maven 3.3}\" JAVA_HOME=\"${bamboo.capability.system.jdk.JDK 8}\" PATH=\"${bamboo.capability.system.jdk.JDK 8}/bin:$PATH\" ")
                                                .workingSubdirectory("."),
                                        new ScriptTask()
                                                .description("Copy binary artifact to another folder")
                                                .interpreter(ScriptTaskProperties.Interpreter.BINSH_OR_CMDEXE)
                                                .inlineBody("" +
                                                        "\n" +
                                                        "        #!/bin/bash\n" +
                                                        "        set -e -v\n" +
                                                        "\n" +
                                                        "        mkdir -p target/artifact\n" +
                                                        "        cp entities/target/*-${bamboo.maven.release.version}.jar target/artifact/\n" +
                                                        "        ")
                                )
                                .finalTasks(
                                        new ScriptTask()
                                                .description("Purge installed artifact from local repository")
                                                .interpreter(ScriptTaskProperties.Interpreter.BINSH_OR_CMDEXE)
                                                .inlineBody("" +
                                                        "\n" +
                                                        "        #!/bin/bash\n" +
                                                        "        set -v\n" +
                                                        "\n" +
                                                        "        PROFILES=\"release,release-profile,\"\n" +
                                                        "        echo \"[INFO] Final task: purging dependencies from local repository. " +
                                                        "Look further up to understand if the build failed. \"\n" +
                                                        "        $M3_HOME/bin/mvn build-helper:remove-project-artifact " +
                                                        "-Dbuildhelper.removeAll=false -P$PROFILES " +
                                                        "             -B > /dev/null\n" +
                                                        "\n" +
                                                        "        exit 0\n" +
                                                        "\n" +
                                                        "        "
                                                )
                                                .environmentVariables("M3_HOME=${bamboo.capability.system.builder.mvn3.Maven 3.3} JAVA_HOME=${bamboo.capability.system.jdk.JDK 8} PATH=${bamboo.capability.system.jdk.JDK 8}/bin:$PATH")
                                                .workingSubdirectory(".")
                                )
                                .requirements(new Requirement("system.jdk.JDK 8"), new Requirement("system.builder.mvn3.Maven 3.3"), new Requirement("system.git.executable"), new Requirement("os").matchValue("Linux").matchType(Requirement.MatchType.EQUALS))
                );
    }

    /**
     * Dependency builds stage: checks that the TLT services still build and pass their tests
     * against the current code of this library. The job runs in a per-build container with an
     * extra, larger container beside it. It checks out this repository into ce-dir and the TLT
     * monorepo into TLT-dir, so both trees sit in one working directory and the later tasks can
     * reach across them.
     */
    private Stage getDependencyBuildsStage() {
        // Order matters here: Maven first installs a snapshot of this library into the local
        // repository, skipping tests the first stage already ran. Then replaceCEVersion.sh, taken
        // from ce-dir but run inside TLT-dir, updates the version TLT uses, and only after that
        // does Gradle build and test TLT. The Maven task uses JDK 8, while the Gradle step exports
        // JAVA_HOME from the JDK 11 capability in the underscore form Bamboo uses for shell
        // variables, which is why the job requires both JDKs.
        return new Stage("Dependency builds")
                .description("Builds for Projects Depending on this project")
                .jobs(new Job("TLT Services", new BambooKey("TLT"))
                        .description("Run TLT Services tests with this catalogue entities build.")
                        .pluginConfigurations(
                                new PerBuildContainerForJob()
                                        .image("registry.example/sox/buildeng/agent-baseagent")
                                        .size(ContainerSize.REGULAR)
                                        .extraContainers(
                                                new ExtraContainer()
                                                        .name("extra")
                                                        .image("docker:18.04-dind")
                                                        .size(ExtraContainerSize.LARGE)
                                        )
                        )
                        .tasks(
                                new VcsCheckoutTask()
                                        .description("Checkout CE and TLT")
                                        .checkoutItems(
                                                new CheckoutItem()
                                                        .repository(new VcsRepositoryIdentifier()
                                                                .name(REPOSITORY_NAME))
                                                        .path("ce-dir"),
                                                new CheckoutItem()
                                                        .repository(new VcsRepositoryIdentifier()
                                                                .name(PlanSpec.TLT_MONOREPO_REPOSITORY_NAME))
                                                        .path("TLT-dir")
                                        ),
                                new MavenTask()
                                        .description("Install a snapshot of CE library in the local maven repo")
                                        .goal("clean install -DskipTests")
                                        .jdk("JDK 8")
                                        .executableLabel("mvnvm")
                                        .workingSubdirectory("ce-dir"),
                                new ScriptTask()
                                        .description("Replace the CE version in TLT")
                                        .interpreter(ScriptTaskProperties.Interpreter.BINSH_OR_CMDEXE)
                                        .location(ScriptTaskProperties.Location.FILE)
                                        .fileFromPath("${bamboo.build.working.directory}/ce-dir/scripts/replaceCEVersion.sh")
                                        .workingSubdirectory("TLT-dir"),
                                new ScriptTask()
                                        .description("Run TLT unit tests")
                                        .interpreter(ScriptTaskProperties.Interpreter.BINSH_OR_CMDEXE)
                                        .inlineBody("export JAVA_HOME=${bamboo_capability_system_jdk_JDK_11} &&  ./gradlew clean build --parallel")
                                        .workingSubdirectory("TLT-dir")
                        )
                        .requirements(new Requirement("system.jdk.JDK 8"), new Requirement("system.jdk.JDK 11"), new Requirement("os").matchValue("Linux").matchType(Requirement.MatchType.EQUALS))
                );
    }

    /**
     * First stage and gate for the rest: if Maven clean verify fails, the dependency builds,
     * release and bump stages do not run. It checks out the linked repository, saves the project
     * version into ce.snapshot.version with RESULT scope so the value stays on the build result,
     * and then runs clean verify with Maven 3.3 on JDK 8.
     */
    private Stage getBuildAndTestStage() {
        // hasTests makes Bamboo parse surefire XML reports. The two patterns cover reports
        // directly under a module's target directory and reports nested deeper inside target. The
        // job-level custom plugin map sets the clover.license and ncover.path settings to empty
        // strings, and the only agent requirement is a Linux operating system.
        return new Stage("Build and test")
                .jobs(
                        new Job("Build and test", new BambooKey("MVNVERIFY"))
                                .pluginConfigurations(
                                        new AllOtherPluginsConfiguration()
                                                .configuration(new MapBuilder()
                                                        .put("custom", new MapBuilder()
                                                                .put("clover.license", "")
                                                                .put("ncover.path", "")
                                                                .build())
                                                        .build())
                                )
                                .tasks(
                                        new VcsCheckoutTask()
                                                .description("Checkout Default Repository")
                                                .checkoutItems(
                                                        new CheckoutItem()
                                                                .repository(new VcsRepositoryIdentifier().name(REPOSITORY_NAME)
                                                                )
                                                ),
                                        new AnyTask(new AtlassianModule("com.atlassian.bamboo.plugins.variable.updater.variable-updater-generic:variable-extractor"))
                                                .description("Save the version as a bamboo variable")
                                                .configuration(new MapBuilder()
                                                        .put("variable", "ce.snapshot.version")
                                                        .put("userDescription", "Save the version as a bamboo variable")
                                                        .put("type", "custom")
                                                        .put("variableScope", "RESULT")
                                                        .build()),
                                        new MavenTask()
                                                .goal("clean verify")
                                                .jdk("JDK 8")
                                                .executableLabel("Maven 3.3")
                                                .hasTests(true)
                                                .testResultsPath("**/target/surefire-reports/*.xml, **/target/**/surefire-reports/*.xml")
                                )
                                .requirements(new Requirement("os").matchValue("Linux").matchType(Requirement.MatchType.EQUALS))
                );
    }
}
