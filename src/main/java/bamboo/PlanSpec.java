/*
 * Defines the Catalogue Entities Bamboo plan as code and publishes it. plan() starts from the
 * project and plan keys and then attaches plugin settings, the stages from BuildStage, two linked
 * repositories, triggers, plan variables, branch handling, dependency settings, a label and a
 * failure notification. main publishes the plan first and then a separate permissions object that
 * names the same project and plan keys, so a key change has to hold for both.
 */
package bamboo;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.AtlassianModule;
import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.Variable;
import com.atlassian.bamboo.specs.api.builders.notification.AnyNotificationRecipient;
import com.atlassian.bamboo.specs.api.builders.notification.Notification;
import com.atlassian.bamboo.specs.api.builders.notification.NotificationRecipient;
import com.atlassian.bamboo.specs.api.builders.owner.PlanOwner;
import com.atlassian.bamboo.specs.api.builders.permission.PermissionType;
import com.atlassian.bamboo.specs.api.builders.permission.Permissions;
import com.atlassian.bamboo.specs.api.builders.permission.PlanPermissions;
import com.atlassian.bamboo.specs.api.builders.plan.Plan;
import com.atlassian.bamboo.specs.api.builders.plan.PlanIdentifier;
import com.atlassian.bamboo.specs.api.builders.plan.branches.BranchCleanup;
import com.atlassian.bamboo.specs.api.builders.plan.branches.PlanBranchManagement;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.AllOtherPluginsConfiguration;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.ConcurrentBuilds;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;
import com.atlassian.bamboo.specs.api.builders.plan.dependencies.Dependencies;
import com.atlassian.bamboo.specs.api.builders.plan.dependencies.DependenciesConfiguration;
import com.atlassian.bamboo.specs.api.builders.project.Project;
import com.atlassian.bamboo.specs.api.builders.repository.VcsRepositoryIdentifier;
import com.atlassian.bamboo.specs.api.builders.trigger.RepositoryBasedTrigger;
import com.atlassian.bamboo.specs.api.builders.trigger.Trigger;
import com.atlassian.bamboo.specs.builders.notification.PlanFailedNotification;
import com.atlassian.bamboo.specs.builders.trigger.BitbucketServerTrigger;
import com.atlassian.bamboo.specs.builders.trigger.ScheduledTrigger;
import com.atlassian.bamboo.specs.util.BambooServer;
import com.atlassian.bamboo.specs.util.MapBuilder;

@BambooSpec
public class PlanSpec {

    public static final String CATALOGUE_ENTITIES_REPOSITORY_NAME = "catalogue-entities";
    /**
     * Name of the second linked repository; the dependency builds stage checks it out into TLT-dir
     * by this name.
     */
    public static final String TLT_MONOREPO_REPOSITORY_NAME = "TLT Monorepo / All Services";
    public static final String CATALOGUE_ENTITIES = CATALOGUE_ENTITIES_REPOSITORY_NAME;
    public static final String OWNER = "plan-owner";
    /**
     * Server address used by main when the bamboo.server system property is not set.
     */
    public static final String BAMBOO_SERVER = "https://ci-sandbox.example";
    /**
     * Recipient string for the Slack plugin: the webhook URL comes from a Bamboo variable instead
     * of being written here, and the remaining pipe-separated fields name the channel.
     */
    public static final String TLT_DEVS_SLACK_ROOM_LINK = "${bamboo.atlassian.slack.webhook.url.password}|#tlt-devs||";
    public static final String ATLASSIAN_SLACK_PLUGIN = "com.atlassian.bamboo.plugins.bamboo-slack:recipient.slack";
    /**
     * The project and plan keys are used by both createPlan and getPlanPermissions, and the two
     * must agree for the permissions to apply to this plan.
     */
    public static final String PROJECT_KEY = "CATALOGUEENTITIES";
    public static final String PLAN_KEY = "MAIN";
    /**
     * Becomes the release.shortcuts.scm.url plan variable, which names the repository the release
     * and bump scripts clone.
     */
    public static final String RELEASE_PLAN_TEMPLATE_GIT_URL = "ssh://git@scm.example:7997/buildeng/release-plan-templates.git";

    /**
     * BuildStage has no state, so one instance serves every plan() call.
     */
    private final BuildStage buildStage = new BuildStage();


    public Plan plan() {
        return createPlan()
                .pluginConfigurations(getPlanPluginConfiguration())
                .stages(buildStage.getStages())
                .linkedRepositories(CATALOGUE_ENTITIES, TLT_MONOREPO_REPOSITORY_NAME)
                .triggers(getPlanTriggers())
                .variables(getPlanVariables())
                .planBranchManagement(getPlanBranchManagement())
                .dependencies(getPlanDependencies())
                .labels("plan-templates")
                .notifications(getNotifications());
    }

    private Plan createPlan() {
        Project project = new Project()
                .key(new BambooKey(PROJECT_KEY))
                .name("Catalogue Entities");
        return new Plan(project, "Catalogue Entities Build and Test", new BambooKey(PLAN_KEY));
    }

    /**
     * Posts to the Slack channel in TLT_DEVS_SLACK_ROOM_LINK whenever a build of this plan fails.
     */
    private Notification getNotifications() {
        return new Notification()
                .type(new PlanFailedNotification())
                .recipients(new AnyNotificationRecipient(new AtlassianModule(PlanSpec.ATLASSIAN_SLACK_PLUGIN)).recipientString(PlanSpec.TLT_DEVS_SLACK_ROOM_LINK));
    }

    /**
     * Gives one named account edit, view, admin, clone and build rights, and gives every logged-in
     * user view and build rights.
     */
    private PlanPermissions getPlanPermissions() {

        return new PlanPermissions(new PlanIdentifier(PROJECT_KEY, PLAN_KEY))
                .permissions(new Permissions()
                        .userPermissions("buildeng-doctor-bot",
                                PermissionType.EDIT,
                                PermissionType.VIEW,
                                PermissionType.ADMIN,
                                PermissionType.CLONE,
                                PermissionType.BUILD)
                        .loggedInUserPermissions(PermissionType.VIEW, PermissionType.BUILD));

    }

    /**
     * Turns dependency handling off for plan branches, so branch builds do not trigger dependent
     * plans.
     */
    private Dependencies getPlanDependencies() {
        return new Dependencies()
                .configuration(new DependenciesConfiguration()
                        .enabledForBranches(false));
    }

    /**
     * The pattern .* matches any branch name, so every VCS branch gets a plan branch. A plan
     * branch is deleted 7 days after its branch is removed from the repository, or after 30 days
     * without activity.
     */
    private PlanBranchManagement getPlanBranchManagement() {
        return new PlanBranchManagement()
                .createForVcsBranchMatching(".*")
                .delete(new BranchCleanup()
                        .whenRemovedFromRepositoryAfterDays(7)
                        .whenInactiveInRepositoryAfterDays(30));
    }

    /**
     * Declares the variables the release and bump stages use. The two version variables start
     * empty and tasks fill them during a build, while the release.shortcuts pair gives the
     * repository and ref the scripts clone.
     */
    private Variable[] getPlanVariables() {
        return new Variable[]{new Variable("maven.next.version", ""),
                new Variable("maven.release.version", ""),
                new Variable("release.shortcuts.scm.url", RELEASE_PLAN_TEMPLATE_GIT_URL),
                new Variable("release.shortcuts.version", "master")};
    }

    /**
     * Builds only on pushes to this library's repository, not on pushes to the TLT monorepo. The
     * cron fields are seconds, minutes, hours, day of month, month and day of week, so the
     * schedule fires at midnight on the first day of each month.
     */
    private Trigger[] getPlanTriggers() {
        return new Trigger[]{
                new BitbucketServerTrigger()
                        .triggeringRepositoriesType(RepositoryBasedTrigger.TriggeringRepositoriesType.SELECTED)
                        .selectedTriggeringRepositories(
                                new VcsRepositoryIdentifier()
                                        .name(CATALOGUE_ENTITIES_REPOSITORY_NAME)),
                new ScheduledTrigger()
                        .description("Run once a month to prevent deletion")
                        .cronExpression("0 0 0 1 * ?")};
    }

    /**
     * Default concurrent build settings, the plan owner, and custom plugin settings in which the
     * flaky.jira fields are mostly empty and the allure config has enabled set to false.
     */
    private PluginConfiguration[] getPlanPluginConfiguration() {
        return new PluginConfiguration[]{
                new ConcurrentBuilds(),
                new PlanOwner(OWNER),
                new AllOtherPluginsConfiguration()
                        .configuration(new MapBuilder()
                                .put("custom", new MapBuilder()
                                        .put("flaky.jira", new MapBuilder()
                                                .put("appLinkId", "<app-link-id>")
                                                .put("passwordTemp", "")
                                                .put("issueType", "")
                                                .put("projectKey", "")
                                                .put("username", "")
                                                .build())
                                        .put("allure", new MapBuilder()
                                                .put("artifact.name", "")
                                                .put("config", new MapBuilder()
                                                        .put("failed.only", "true")
                                                        .put("executable", "allure-2.0.1")
                                                        .put("enabled", "false")
                                                        .build())
                                                .build())
                                        .build())
                                .build())
        };
    }

    /**
     * Connects to the server named by the bamboo.server system property, or to BAMBOO_SERVER if it
     * is unset. It publishes the plan before its permissions, which identify the plan by its
     * project and plan keys.
     */
    public static void main(String... argv) {
        BambooServer bambooServer = new BambooServer(System.getProperty("bamboo.server", BAMBOO_SERVER));
        final PlanSpec planSpec = new PlanSpec();

        bambooServer.publish(planSpec.plan());
        bambooServer.publish(planSpec.getPlanPermissions());
    }
}
