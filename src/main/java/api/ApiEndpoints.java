/*
 * Endpoint path for the school branch list, relative to the portal address.
 */
package api;

public class ApiEndpoints {
    public static final String SCHOOL_BRANCHES = "schoolBranches.php";
}
