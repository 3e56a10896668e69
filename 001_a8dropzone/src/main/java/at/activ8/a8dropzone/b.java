package at.activ8.a8dropzone;

/**
 * The class that MainFrame loads its button icons through: save.png and cancel.png are looked up
 * beside it, in this package.
 */
final class b {

	private b() {
	}
}
