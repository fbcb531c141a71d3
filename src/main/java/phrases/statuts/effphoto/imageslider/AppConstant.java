package phrases.statuts.effphoto.imageslider;

import java.util.Arrays;
import java.util.List;

/**
 * Class for handling constants values used in the project
 */
public class AppConstant {

	// Number of columns of Grid View
	public static final int NUM_OF_COLUMNS = 3;

	// Gridview image padding
	public static final int GRID_PADDING = 8;




	// Image album directory
	public static final String PHOTO_ALBUM = "Statusesinfo";

	// supported file formats
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg",
			"png");

}
