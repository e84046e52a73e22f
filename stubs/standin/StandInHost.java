// Stand-in for the host (Bitbucket Server) that loads the plugin from its atlassian-plugin.xml and serves it on
// localhost with Jetty. It also stands in for the scanner's webhook interceptor and for its licence server, which
// always refuses. Usage: StandInHost [world.json]
package standin;

import com.atlassian.bitbucket.event.pull.PullRequestEvent;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookTrigger;
import com.atlassian.bitbucket.hook.repository.StandardRepositoryHookTrigger;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.MinimalRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInHost {
    private final World world;
    private final List<Object> injectable = new ArrayList<>();
    private final List<Object> eventListeners = new ArrayList<>();
    private final List<WebPanel> webPanels = new ArrayList<>();
    private final Map<String, String> webItems = new LinkedHashMap<>();
    private final List<JSONObject> recordedWebhooks = Collections.synchronizedList(new ArrayList<>());
    private PostRepositoryHook<RepositoryHookRequest> hook;
    private String hookKey;
    private ServletContextHandler context;
    private Server server;

    public static void main(String[] args) throws Exception {
        StandInHost host = start(Paths.get(args.length > 0 ? args[0] : "stubs/world.json"));
        System.out.println("Stand-in host serving on http://localhost:" + host.getPort() + "/plugins/servlet/lorlerix/configure");
        host.server.join();
    }

    public static StandInHost start(Path worldFile) throws Exception {
        StandInHost host = new StandInHost(new World(new JSONObject(new String(Files.readAllBytes(worldFile), StandardCharsets.UTF_8))));
        String name = worldFile.getFileName().toString().replaceFirst("\\.json$", "");
        Path database = Paths.get("target", "standin", name).toAbsolutePath();
        // Deleting the H2 file before loading gives every start an empty database, whereas the
        // real host keeps plugin data across restarts.
        Files.deleteIfExists(Paths.get(database + ".mv.db"));
        host.load(new HostActiveObjects("jdbc:h2:file:" + database));
        host.serve();
        return host;
    }

    private StandInHost(World world) {
        this.world = world;
    }

    public int getPort() {
        return server.getURI().getPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void load(HostActiveObjects activeObjects) throws Exception {
        Element plugin;
        try (InputStream descriptor = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
        }
        String pluginKey = plugin.getAttribute("key");
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(plugin, "entity")) {
            entities.add(Class.forName(text(entity)));
        }
        activeObjects.migrate(entities.toArray(new Class[0]));

        Map<String, List<String>> soyResources = new HashMap<>();
        for (Element webResource : elements(plugin, "web-resource")) {
            soyResources.put(pluginKey + ":" + webResource.getAttribute("key"), elements(webResource, "resource").stream()
                    .filter(resource -> "soy".equals(resource.getAttribute("type")))
                    .map(resource -> resource.getAttribute("location")).collect(Collectors.toList()));
        }
        injectable.addAll(Arrays.asList(world, activeObjects, new HostSoyTemplateRenderer(soyResources)));
        ComponentLocator.setComponentLocator(new ComponentLocator() {
            @Override
            protected <T> T getComponentInternal(Class<T> type) {
                return type.cast(find(type));
            }
        });

        // Components are built in descriptor order, and each can receive only those listed before
        // it. A constructor that asks for a later component fails here, whereas the host's Spring
        // container resolves such dependencies in any order.
        for (Element component : elements(plugin, "component")) {
            injectable.add(create(component));
        }
        // Only the first repository-hook module is loaded and sees pushes, whereas the host loads
        // every one.
        Element hookModule = elements(plugin, "repository-hook").get(0);
        hookKey = pluginKey + ":" + hookModule.getAttribute("key");
        world.enableHooksAtStart(hookKey);
        hook = (PostRepositoryHook<RepositoryHookRequest>) create(hookModule);
        for (Element webPanel : elements(plugin, "web-panel")) {
            webPanels.add((WebPanel) create(webPanel));
        }
        for (Element webItem : elements(plugin, "web-item")) {
            // Web items are keyed by the text of their label element, so two items with the same
            // label keep only the last link; the host would show both.
            webItems.put(text(webItem, "label"), text(webItem, "link"));
        }
        context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        for (Element servlet : elements(plugin, "servlet")) {
            context.addServlet(new ServletHolder((HttpServlet) create(servlet)), "/plugins/servlet" + text(servlet, "url-pattern"));
        }
    }

    /** Creates a module's class by constructor injection, runs its @PostConstruct methods and registers its @EventListener methods. */
    private Object create(Element module) throws Exception {
        Class<?> type = Class.forName(module.getAttribute("class"));
        Constructor<?> constructor = Arrays.stream(type.getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(this::find).toArray();
        Object instance = constructor.newInstance(arguments);
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(PostConstruct.class)) {
                method.invoke(instance);
            }
        }
        if (Arrays.stream(type.getMethods()).anyMatch(method -> method.isAnnotationPresent(EventListener.class))) {
            eventListeners.add(instance);
        }
        return instance;
    }

    private Object find(Class<?> type) {
        return injectable.stream().filter(type::isInstance).findFirst()
                .orElseThrow(() -> new IllegalStateException("The host has nothing to inject as " + type.getName()));
    }

    private static String text(Element element) {
        return element.getTextContent().trim();
    }

    private static String text(Element parent, String tag) {
        return text(elements(parent, tag).get(0));
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private void serve() throws Exception {
        HttpServlet routes = new HostRoutes();
        context.addServlet(new ServletHolder(routes), "/projects/*");
        context.addServlet(new ServletHolder(routes), "/stand-in/*");
        HandlerWrapper basicAuthentication = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                // Every request is authenticated afresh from its Authorization header and no
                // session is kept (NO_SESSIONS above), unlike the host.
                world.setCurrentUser(world.authenticate(request.getHeader("Authorization")));
                try {
                    super.handle(target, baseRequest, request, response);
                } finally {
                    world.setCurrentUser(null);
                }
            }
        };
        basicAuthentication.setHandler(context);
        server = new Server(world.port);
        server.setHandler(basicAuthentication);
        server.start();
    }

    private class HostRoutes extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            if (path.equals("/stand-in/interceptor/healthcheck")) {
                response.setStatus(200);
            } else if (path.equals("/stand-in/interceptor")) {
                write(response, "application/json", new JSONArray(recordedWebhooks).toString());
            } else if (path.matches("/projects/[^/]+/repos/[^/]+/?")) {
                String[] parts = path.split("/");
                Repository repository = world.getBySlug(parts[2], parts[4]);
                if (repository == null) {
                    response.sendError(404);
                    return;
                }
                write(response, "text/html; charset=UTF-8", repositoryPage(repository));
            } else {
                response.sendError(404);
            }
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            String body = request.getReader().lines().collect(Collectors.joining("\n"));
            if (path.equals("/stand-in/interceptor")) {
                JSONObject webhook = new JSONObject().put("eventKey", request.getHeader("X-Event-Key")).put("body", new JSONObject(body));
                System.out.println("Webhook received: " + webhook);
                recordedWebhooks.add(webhook);
            } else if (path.equals("/stand-in/ws/internal")) {
                response.sendError(403, "The stand-in licence server grants no activation.");
            } else if (path.equals("/stand-in/push")) {
                write(response, "application/json", push(new JSONObject(body)).toString());
            } else if (path.equals("/stand-in/pull-request")) {
                JSONObject event = new JSONObject(body);
                Repository repository = repository(event.getString("repository"));
                PullRequestAction action = PullRequestAction.valueOf(event.getString("action"));
                publish(new PullRequestEvent(this, pullRequest(repository, event.getLong("id"), event.optString("title")), action) {
                });
            } else {
                response.sendError(404);
            }
        }
    }

    private String repositoryPage(Repository repository) {
        StringBuilder page = new StringBuilder("<html><body><h1>" + repository.getProject().getKey() + "/" + repository.getSlug() + "</h1><ul>");
        // Only the project-key and slug placeholders are substituted, whereas the host renders a
        // web-item link as a Velocity template; any other expression stays literal here.
        webItems.forEach((label, link) -> page.append("<li><a href=\"")
                .append(link.replace("${repository.project.key}", repository.getProject().getKey()).replace("${repository.slug}", repository.getSlug()))
                .append("\">").append(label).append("</a></li>"));
        page.append("</ul>");
        Map<String, Object> panelContext = new HashMap<>();
        panelContext.put("repository", repository);
        // Every web panel is appended to every repository page, whatever its location or
        // conditions, which the host would check.
        webPanels.forEach(panel -> page.append(panel.getHtml(panelContext)));
        return page.append("</body></html>").toString();
    }

    /** Calls the plugin's hook where it is enabled on the repository; answers whether it was called. */
    private JSONObject push(JSONObject push) {
        Repository repository = repository(push.getString("repository"));
        RepositoryHookTrigger trigger = Arrays.stream(StandardRepositoryHookTrigger.values())
                .filter(standardTrigger -> standardTrigger.getId().equals(push.optString("trigger", "repo-push"))).findFirst().get();
        List<RefChange> refChanges = new ArrayList<>();
        JSONArray changes = push.optJSONArray("changes");
        for (int i = 0; changes != null && i < changes.length(); i++) {
            refChanges.add(refChange(changes.getJSONObject(i)));
        }
        boolean enabled = world.isHookEnabled(repository, hookKey);
        if (enabled) {
            // For a pull-request-merge trigger the pull request is invented, with the id taken
            // from pullRequestId or 1 when that is absent; the host passes the real merged pull
            // request.
            RepositoryHookRequest hookRequest = trigger == StandardRepositoryHookTrigger.PULL_REQUEST_MERGE
                    ? new MergeHookRequest(repository, refChanges, trigger, pullRequest(repository, push.optLong("pullRequestId", 1), ""))
                    : new HookRequest(repository, refChanges, trigger);
            hook.postUpdate(new PostRepositoryHookContext() {
            }, hookRequest);
        }
        return new JSONObject().put("hookCalled", enabled);
    }

    private void publish(Object event) {
        for (Object listener : eventListeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private Repository repository(String fullName) {
        String[] keyAndSlug = fullName.split("/");
        Repository repository = world.getBySlug(keyAndSlug[0], keyAndSlug[1]);
        if (repository == null) {
            throw new IllegalArgumentException("No repository " + fullName);
        }
        return repository;
    }

    private PullRequest pullRequest(Repository repository, long id, String title) {
        PullRequestRef toRef = (PullRequestRef) world.getDefaultBranch(repository);
        // The source branch is invented: named pull-request-<id> and pointing at the target
        // branch's latest commit, so the pull request carries no changes. For id 7 the from ref is
        // refs/heads/pull-request-7.
        PullRequestRef fromRef = new World.HostRef("refs/heads/pull-request-" + id, "pull-request-" + id, toRef.getLatestCommit(), repository);
        return new PullRequest() {
            public long getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public PullRequestRef getFromRef() {
                return fromRef;
            }

            public PullRequestRef getToRef() {
                return toRef;
            }
        };
    }

    /**
     * Ref changes are taken from the request as given, with nothing checking the hashes against
     * commits and no repository on the ref, whereas the host derives them from the actual push.
     */
    private static RefChange refChange(JSONObject change) {
        String ref = change.getString("ref");
        MinimalRef minimalRef = new World.HostRef(ref, ref.replaceFirst("^refs/(heads|tags)/", ""), change.optString("toHash"), null);
        return new RefChange() {
            public MinimalRef getRef() {
                return minimalRef;
            }

            public String getFromHash() {
                return change.optString("fromHash");
            }

            public String getToHash() {
                return change.optString("toHash");
            }

            public RefChangeType getType() {
                return RefChangeType.valueOf(change.optString("type", "UPDATE"));
            }
        };
    }

    private static void write(HttpServletResponse response, String contentType, String body) throws IOException {
        response.setContentType(contentType);
        response.getWriter().write(body);
    }

    private static class HookRequest implements RepositoryHookRequest {
        private final Repository repository;
        private final Collection<RefChange> refChanges;
        private final RepositoryHookTrigger trigger;

        HookRequest(Repository repository, Collection<RefChange> refChanges, RepositoryHookTrigger trigger) {
            this.repository = repository;
            this.refChanges = refChanges;
            this.trigger = trigger;
        }

        public Repository getRepository() {
            return repository;
        }

        public Collection<RefChange> getRefChanges() {
            return refChanges;
        }

        public RepositoryHookTrigger getTrigger() {
            return trigger;
        }
    }

    private static class MergeHookRequest extends HookRequest implements PullRequestMergeHookRequest {
        private final PullRequest pullRequest;

        MergeHookRequest(Repository repository, Collection<RefChange> refChanges, RepositoryHookTrigger trigger, PullRequest pullRequest) {
            super(repository, refChanges, trigger);
            this.pullRequest = pullRequest;
        }

        public PullRequest getPullRequest() {
            return pullRequest;
        }
    }
}
