/*
 * Runs five checks against the current Maven project and logs each finding as a block of warnings
 * framed by dashed lines, rather than throwing. execute first calls init, which indexes the
 * project's managed and declared dependencies by management key into two maps. The scope,
 * unmanaged and version-override checks then read those maps. Next it compares the project's
 * managed key:version list with its parent's. For a parentless project with collected modules, it
 * then walks the module tree into a DependenciesInfo, which records, per key, which versions
 * appear in which modules, and it reports the keys seen with more than one version.
 */
package com.atlassian.platform.morinehtar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Warns about dependency management problems in the project: scopes in the
 * dependencyManagement section, unmanaged dependencies, overridden versions,
 * management that differs from the parent's and, for a multi-module root
 * project, dependencies used with several versions across the modules.
 */
@Mojo(name = "dependencies-validator", defaultPhase = LifecyclePhase.VERIFY)
public class DependenciesValidatorMojo extends AbstractMojo {
    @Parameter(property = "whattorun", defaultValue = "something")
    private String runWhatever;

    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    /**
     * Both maps are keyed by management key and filled by init; if a list holds two entries with
     * the same key, the later one wins. They must be filled before isDependencyManaged or the
     * version check runs.
     */
    private Map<String, Dependency> managedDependenciesMap;
    private Map<String, Dependency> dependenciesMap;

    /**
     * Built only in execute, for a project with no parent and at least one collected project;
     * otherwise it stays null.
     */
    private DependenciesInfo dependencyVersionsAcrossAllModules;

    /**
     * Loaded when the mojo is constructed; getString throws MissingResourceException for a key the
     * bundle lacks.
     */
    ResourceBundle msgBundle = ResourceBundle.getBundle("messages");


    /**
     * Rebuilt on each execute, so the maps reflect the project being run rather than a previous
     * one.
     */
    private void init() {
        managedDependenciesMap = translateListToMap(getManagedDependencies(project));
        dependenciesMap = translateListToMap(project.getDependencies());
    }

    public void execute() throws MojoExecutionException {
        init();
        List<Dependency> scopedManagedDependencies = getDependenciesWithScopesFromDependencyManagementSection();
        if (scopedManagedDependencies.size() > 0) {
            getLog().warn("------------------------------------------------------------------------");
            getLog().warn(msgBundle.getString("dependencyManagement.hasScope"));
            for (Dependency dep : scopedManagedDependencies) {
                getLog().warn(MessageFormat.format(msgBundle.getString("dependency.listEntry"), dep.getManagementKey()));
            }
            getLog().warn("------------------------------------------------------------------------");
        }
        List<Dependency> unmanagedDependencies = getUnmanagedDependencies();

        if (unmanagedDependencies.size() > 0) {
            getLog().warn("------------------------------------------------------------------------");
            getLog().warn(msgBundle.getString("dependencyManagement.absent"));
            for (Dependency dep : unmanagedDependencies) {
                getLog().warn(MessageFormat.format(msgBundle.getString("dependency.listEntry"), dep.getManagementKey()));
            }
            getLog().warn("------------------------------------------------------------------------");
        }

        // Only dependencies that are both declared and managed are compared; unmanaged ones were
        // already reported above.
        List<String> wrongVersions = getDependenciesWhereVersionsDifferBetweenManagedAndNot();

        if (wrongVersions.size() > 0) {
            getLog().warn("------------------------------------------------------------------------");
            getLog().warn(msgBundle.getString("dependencyManagement.versionOverridden"));
            for (String dep : wrongVersions) {
                getLog().warn(MessageFormat.format(msgBundle.getString("dependency.listEntry"), dep));
            }
            getLog().warn("------------------------------------------------------------------------");
        }

        // Compares the managed entries by management key and version, in order, because Dependency
        // has no equals; the same entries in a different order also count as a difference.
        if (project.hasParent() && !managedKeysAndVersions(project).equals(managedKeysAndVersions(project.getParent()))) {
            getLog().warn("------------------------------------------------------------------------");
            // The project is shown as its name followed by its artifactId in brackets, e.g. "Core
            // (core)".
            getLog().warn(MessageFormat.format(msgBundle.getString("dependencyManagement.nonParentProject"), project.getName() + " (" + project.getArtifactId() + ")"));
            getLog().warn("------------------------------------------------------------------------");
        }

        // A module with a parent skips this block, so the cross-module report comes only from the
        // top project.
        if(!project.hasParent() && project.getCollectedProjects().size()>0){
            dependencyVersionsAcrossAllModules = buildDependencyVersionsStorage(project);
            if(dependencyVersionsAcrossAllModules.containsDependenciesWithSeveralVersions()) {
                getLog().warn("------------------------------------------------------------------------");
                getLog().warn(msgBundle.getString("wobblyDependencies.title"));

                // The filtered view is cached inside DependenciesInfo, so this call reuses the one
                // built by the check just above.
                DependenciesInfo wobblyDependencies = dependencyVersionsAcrossAllModules.getDependenciesWithSeveralVersions();
                for(String dep: wobblyDependencies.getDependencies()) {
                    getLog().warn(MessageFormat.format(msgBundle.getString("wobblyDependencies.listEntry"), dep));

                    for(String version: wobblyDependencies.getDependencyVersions(dep)){
                        Set<String> projects = wobblyDependencies.getAffectedProjects(dep, version);
                        // Each line gets the version, the number of modules using it and the set
                        // of their artifactIds, e.g. "1.2", 2, "[api, core]".
                        getLog().warn(MessageFormat.format(msgBundle.getString("wobblyDependencies.versionInfo"), version, projects.size(), projects));
                    }
                }
                getLog().warn("------------------------------------------------------------------------");
            }
        }
    }

    /**
     * Both managed entries and declared dependencies are recorded. A module that manages 1.0 and
     * declares 1.1 for the same key therefore already yields two versions for it. Entries without
     * a version are dropped by addDependencyInfo.
     */
    private DependenciesInfo buildDependencyVersionsStorage(MavenProject project) {
        DependenciesInfo dependenciesInfo = new DependenciesInfo();

        List<MavenProject> projects = gatherAllProjects(project);

        for(MavenProject mp: projects){
            for (Dependency dep : getManagedDependencies(mp)) {
                dependenciesInfo.addDependencyInfo(dep.getManagementKey(), dep.getVersion(), mp.getArtifactId());
            }

            for (Dependency dep : mp.getDependencies()){
                dependenciesInfo.addDependencyInfo(dep.getManagementKey(), dep.getVersion(), mp.getArtifactId());
            }
        }

        return dependenciesInfo;

    }

    /**
     * Depth first: the root comes first, then each collected project followed by its own collected
     * projects. If a project is reached twice, its artifactId is added again, but the per-version
     * sets store it only once.
     */
    private List<MavenProject> gatherAllProjects(MavenProject rootProject) {
        List<MavenProject> projects = new ArrayList<>();
        projects.add(rootProject);
        for(MavenProject child: rootProject.getCollectedProjects()){
            projects.addAll(gatherAllProjects(child));
        }
        return projects;
    }

    /**
     * Any non-null scope counts, including an explicitly written compile scope.
     */
    private List<Dependency> getDependenciesWithScopesFromDependencyManagementSection() {
        List<Dependency> managedDependencies = getManagedDependencies(project);
        List<Dependency> scopedManagedDependencies = new ArrayList<Dependency>();

        for (Dependency dependency : managedDependencies) {
            if (dependency.getScope() != null) {
                scopedManagedDependencies.add(dependency);
            }
        }

        return scopedManagedDependencies;
    }

    /**
     * Only the current project's declared dependencies are checked, against its own management
     * map, which Maven builds with inherited management included.
     */
    private List<Dependency> getUnmanagedDependencies() {
        List<Dependency> dependencies = project.getDependencies();
        List<Dependency> unmanagedDependencies = new ArrayList<>();

        for (Dependency dependency : dependencies) {
            if (!isDependencyManaged(dependency)) {
                unmanagedDependencies.add(dependency);
            }
        }

        return unmanagedDependencies;
    }

    private List<String> getDependenciesWhereVersionsDifferBetweenManagedAndNot(){
        List<String> wrongVersions = new ArrayList<>();

        for (Dependency dep : project.getDependencies()) {
            if (isDependencyManaged(dep)) {
                // The declared version is read from dependenciesMap rather than from dep, so a
                // duplicated key uses its last declaration. If the project declares 4.12 and
                // management says 4.13, the key is listed.
                String dependencyVersion = dependenciesMap.get(dep.getManagementKey()).getVersion();
                String managementVersion = managedDependenciesMap.get(dep.getManagementKey()).getVersion();
                if (!dependencyVersion.equals(managementVersion)) {
                        wrongVersions.add(dep.getManagementKey());
                }
            }
        }

        return wrongVersions;
    }

    /**
     * Keeps only the keys whose inner map holds more than one version. For example, {"g:a:jar" ->
     * {"1.0" -> [x], "2.0" -> [y]}} is kept, while a key with only "1.0" is dropped.
     */
    private Map<String, Map<String, List<String>>> extractDependenciesWithDifferentVersions(Map<String, Map<String, List<String>>> dependenciesVersions) {
        Map<String, Map<String, List<String>>> wobblydependencies = new HashMap<>();
        dependenciesVersions.keySet().stream()
                .filter(dependency -> moreThatOneVersionExist(dependenciesVersions, dependency))
                .forEach(dependency -> wobblydependencies.put(dependency, dependenciesVersions.get(dependency)));

        return wobblydependencies;
    }

    private boolean moreThatOneVersionExist(Map<String, Map<String, List<String>>> dependenciesVersions, String dependency) {
        return dependenciesVersions.get(dependency).keySet().size() > 1;
    }

    /**
     * The result is an ordered list, so equals compares position by position.
     */
    private List<String> managedKeysAndVersions(MavenProject mavenProject) {
        return getManagedDependencies(mavenProject).stream()
                .map(dep -> dep.getManagementKey() + ":" + dep.getVersion()).collect(Collectors.toList());
    }

    /**
     * A project whose POM, parents included, has no dependencyManagement section manages nothing.
     */
    private List<Dependency> getManagedDependencies(MavenProject mavenProject) {
        // Maven returns null when neither the POM nor its parents declare a dependencyManagement
        // section.
        DependencyManagement dependencyManagement = mavenProject.getDependencyManagement();
        return dependencyManagement == null ? new ArrayList<>() : dependencyManagement.getDependencies();
    }

    private boolean isDependencyManaged(Dependency dependency) {
        // A management key is groupId:artifactId:type, plus the classifier when one is set. The
        // same artifact with a different type or classifier therefore counts as a separate
        // dependency.
        return managedDependenciesMap.containsKey(dependency.getManagementKey());
    }

    private Map<String, Dependency> translateListToMap(List<Dependency> dependencies) {
        Map<String, Dependency> map = new HashMap<String, Dependency>();
        for (Dependency dependency : dependencies) {
            map.put(dependency.getManagementKey(), dependency);
        }
        return map;
    }


    /**
     * Maps each management key to the versions seen for it and the artifactIds using each version.
     * It also caches the subset of keys that have several versions; every add clears that cache.
     */
    private class DependenciesInfo {
        private Map<String, VersionsInProjects> dependencies = new HashMap<>();
        private DependenciesInfo dependenciesWithSeveralVersions = null;

        public Set<String> getDependencies() {
            return dependencies.keySet();
        }

        public void addDependencyInfo(String dependencyKey, String version, String project) {
            // Both a null version and the literal text "null" are ignored, so an unversioned entry
            // never counts as a distinct version.
            if(version == null || version.equals("null"))
                return;

            if(dependencies.containsKey(dependencyKey)){
                dependencies.get(dependencyKey).addVersion(version, project);
            }
            else{
                dependencies.put(dependencyKey, new VersionsInProjects(version, project));
            }

            // Clears the cached subset so that the next query rebuilds it with the entry just
            // added.
            dependenciesWithSeveralVersions = null;
        }

        /**
         * Stores the given VersionsInProjects itself, so the filtered view shares these objects
         * with the full storage.
         */
        private void putDependencyInfo(String dependencyKey, VersionsInProjects versions){
            dependencies.put(dependencyKey, versions);
        }

        public boolean containsDependency(String dependencyKey) {
            return dependencies.containsKey(dependencyKey);
        }

        /**
         * The key must be present, since a missing key makes get return null; callers iterate keys
         * from getDependencies.
         */
        public Set<String> getDependencyVersions(String dependencyKey) {
            return dependencies.get(dependencyKey).getAllVersions();
        }

        public Set<String> getAffectedProjects(String dependencyKey, String version) {
            return dependencies.get(dependencyKey).getProjectsForVersion(version);
        }

        public boolean containsDependenciesWithSeveralVersions() {
            return getDependenciesWithSeveralVersions().getDependencies().size() > 0;
        }

        public boolean hasSeveralVersions(String dependencyKey) {
            if(!containsDependency(dependencyKey)) return false;
            return dependencies.get(dependencyKey).hasSeveralVersions();
        }

        /**
         * Builds the subset on first use after any change, copying over each key whose
         * VersionsInProjects holds more than one version.
         */
        public DependenciesInfo getDependenciesWithSeveralVersions() {
            if(dependenciesWithSeveralVersions == null){
                dependenciesWithSeveralVersions = new DependenciesInfo();
                for(String depKey: dependencies.keySet()){
                    if(dependencies.get(depKey).hasSeveralVersions()){
                        dependenciesWithSeveralVersions.putDependencyInfo(depKey, dependencies.get(depKey));
                    }
                }
            }

            return dependenciesWithSeveralVersions;
        }

        @Override
        public String toString(){
            StringBuilder message = new StringBuilder();
            for(String dependency: getDependencies()){
                StringBuilder list = new StringBuilder(System.lineSeparator());
                for(String version: getDependencyVersions(dependency)){
                    Set<String> projects = getAffectedProjects(dependency, version);
                    // The count is passed as a string, so MessageFormat prints it as is, without
                    // number formatting.
                    list.append(MessageFormat.format(msgBundle.getString("wobblyDependencies.versionInfo"), version, "" + projects.size(), projects));
                    list.append(System.lineSeparator());
                }

                // The collected version lines are passed as the second argument of the list-entry
                // pattern.
                message.append(MessageFormat.format(msgBundle.getString("wobblyDependencies.listEntry"), dependency, list));
            }

            return message.toString();
        }

        /**
         * Maps each version string to the set of project artifactIds that use it.
         */
        private class VersionsInProjects{
            private Map<String, Set<String>> versions = new HashMap<>();

            public VersionsInProjects(String version, String project) {

                addVersion(version, project);
            }

            public Set<String> getAllVersions() {
                return versions.keySet();
            }

            /**
             * A project already listed for a version is not added again, because each version
             * keeps a set.
             */
            public void addVersion(String version, String project) {
                if(versions.containsKey(version)){
                    versions.get(version).add(project);
                }
                else{
                    Set<String> projects = new HashSet<>();
                    projects.add(project);
                    versions.put(version, projects);
                }
            }

            public boolean hasSeveralVersions(){
                return versions.keySet().size() > 1;
            }

            public Set<String> getProjectsForVersion(String version){
                return versions.get(version);
            }

        }
    }
}
