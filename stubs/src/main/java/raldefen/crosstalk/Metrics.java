// Stand-in for MCStats' Metrics, which a plugin ships in its own package: it logs the graphs through the plugin's logger in place of sending them to the statistics service.
package raldefen.crosstalk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {

	private static final long INTERVAL = 15 * 60 * 20;
	private final JavaPlugin plugin;
	private final List<Graph> graphs = new ArrayList<Graph>();

	public Metrics(JavaPlugin plugin) throws IOException {
		this.plugin = plugin;
	}

	public Graph createGraph(String name) {
		Graph graph = new Graph(name);
		graphs.add(graph);
		return graph;
	}

	/**
	 * No opt-out check here, unlike MCStats' Metrics.
	 */
	public void start() {
		plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
			public void run() {
				for (Graph graph : graphs) {
					String line = "Metrics " + graph.name + ":";
					for (Plotter plotter : graph.plotters) {
						line += " " + plotter.name + "=" + plotter.getValue();
					}
					plugin.getLogger().info(line);
				}
			}
		}, 0, INTERVAL);
	}

	public static class Graph {

		private final String name;
		private final List<Plotter> plotters = new ArrayList<Plotter>();

		private Graph(String name) {
			this.name = name;
		}

		public void addPlotter(Plotter plotter) {
			plotters.add(plotter);
		}
	}

	public static abstract class Plotter {

		private final String name;

		public Plotter(String name) {
			this.name = name;
		}

		public abstract int getValue();
	}
}
