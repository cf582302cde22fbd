package CommonLibrary.FileHandling;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Owner-only access control for files and directories.
 * <p>
 * This class applies owner-only POSIX permissions where available and falls back to owner-only
 * ACL entries on filesystems with ACL views. Filesystems offering neither are left unchanged.
 *
 * @see PosixFileAttributeView
 * @see AclFileAttributeView
 */
public final class FilePermissions
{
	/** Owner-only POSIX file permissions. */
	private static final Set<PosixFilePermission> OWNER_RW =
		PosixFilePermissions.fromString("rw-------");

	/** Owner-only POSIX directory permissions. */
	private static final Set<PosixFilePermission> OWNER_RWX =
		PosixFilePermissions.fromString("rwx------");

	/** Owner read/traverse POSIX directory permissions. */
	private static final Set<PosixFilePermission> OWNER_RX =
		PosixFilePermissions.fromString("r-x------");

	/**
	 * Attribute views are requested for the link itself rather than for the file it points to.
	 */
	private static final LinkOption[] NOFOLLOW = {LinkOption.NOFOLLOW_LINKS};

	/** Filesystems that may report POSIX support while lacking meaningful ownership enforcement. */
	private static final Set<String> NON_ACL_FILE_SYSTEMS = Set.of("vfat", "msdos", "exfat");

	/**
	 * Static helpers only; never instantiated.
	 */
	private FilePermissions() {}

	/**
	 * Restrict a file to owner read/write where the filesystem supports POSIX or ACL permissions.
	 *
	 * @throws IOException if the permissions cannot be applied
	 */
	public static void restrictToOwner(final Path path) throws IOException {
		PosixFileAttributeView view = Files.getFileAttributeView(path,
		                                                         PosixFileAttributeView.class,
		                                                         NOFOLLOW);
		// A POSIX view wins over ACLs, so on such filesystems the ACL is never touched.
		if (view != null) {
			Files.setPosixFilePermissions(path, OWNER_RW);
			return;
		}
		// Filesystems with neither model are left as they are, and no error is raised.
		if (!hasAclSupport(path)) {
			return;
		}

		// Files get no inheritance flags, because only directories pass ACL entries on to
		// children.
		applyOwnerAcl(path, fullOwnerPermissions(), EnumSet.noneOf(AclEntryFlag.class));
	}

	/** Restrict a directory to owner access, with write access only if requested. */
	public static void restrictToOwner(final Path path, final boolean writable) throws IOException {
		PosixFileAttributeView view = Files.getFileAttributeView(path,
		                                                         PosixFileAttributeView.class,
		                                                         NOFOLLOW);
		if (view != null) {
			Files.setPosixFilePermissions(path, writable ? OWNER_RWX : OWNER_RX);
			return;
		}
		if (!hasAclSupport(path)) {
			return;
		}

		// Children created later inherit the owner entry, so new files and subdirectories start
		// out owner-only.
		EnumSet<AclEntryFlag> flags = EnumSet.of(AclEntryFlag.FILE_INHERIT,
		                                         AclEntryFlag.DIRECTORY_INHERIT);
		applyOwnerAcl(path, directoryPermissions(writable), flags);
	}

	/**
	 * Create exactly one owner-only directory under an existing parent.
	 * <p>
	 * The new directory is deleted again if it cannot be restricted to its owner.
	 */
	public static void createOwnerOnlyDirectory(final Path path, final boolean writable)
			throws IOException {
		// Made absolute so that a bare name such as "data" still has a parent, the working
		// directory.
		final Path absolutePath = path.toAbsolutePath();
		if (absolutePath.getParent() == null) {
			throw new IOException("Unable to create an owner-only directory without a parent: "
			                      + path);
		}

		// If the parent supports POSIX attributes, apply owner-only permissions atomically with the
		// create call.
		final Path parent = absolutePath.getParent();
		// The parent is probed because the new directory does not exist yet.
		final PosixFileAttributeView parentView = Files.getFileAttributeView(parent, PosixFileAttributeView.class, NOFOLLOW);
		if (parentView != null) {
			final FileAttribute<Set<PosixFilePermission>> permissions = PosixFilePermissions.asFileAttribute(writable ? OWNER_RWX : OWNER_RX);
			// Creates a single level only and fails if the path already exists, so an existing
			// directory is never adopted with its old permissions.
			Files.createDirectory(path, permissions);
		} else {
			// Make sure the filesystem can enforce access control before creating the directory;
			// the ACL is applied afterwards.
			requireAccessControl(parent);
			// Until the restriction at the next step, this directory carries whatever ACL the
			// parent hands down.
			Files.createDirectory(path);
		}

		try {
			// The POSIX branch set its permissions at creation, so only the ACL branch still needs
			// them applied.
			if (parentView == null) {
				restrictToOwner(path, writable);
			}
			// Both branches are checked, since a create mode or an inherited ACL may not end up as
			// requested.
			if (!isOwnerOnly(path)) {
				throw new IOException("Unable to restrict the new directory " + path + " to its owner");
			}
		} catch (IOException | RuntimeException e) {
			// A failed delete is attached to the original error as suppressed, and the original is
			// still rethrown.
			deleteAndSuppress(path, e);
			throw e;
		}
	}

	/** Ensure owner-only permissions are enforceable for a path, through POSIX or ACL views. */
	public static void requireAccessControl(final Path path) throws AccessControlUnavailableException {
		PosixFileAttributeView view = Files.getFileAttributeView(path,
		                                                         PosixFileAttributeView.class,
		                                                         NOFOLLOW);
		if (view != null) {
			return;
		}

		// Null when the store cannot be read, which makes hasAclView probe the path directly.
		FileStore fileStore = fileStoreOf(path);
		if (hasAclView(path, fileStore)) {
			return;
		}
		throw new AccessControlUnavailableException(path,
		                                            String.valueOf(path.toAbsolutePath().getRoot()),
		                                            fileStore == null
		                                            ? "unknown file system"
		                                            : fileStore.type());
	}

	/** Check that a file is accessible only by its owner. */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isOwnerOnly(final Path path) throws IOException {
		PosixFileAttributeView view = Files.getFileAttributeView(path,
		                                                         PosixFileAttributeView.class,
		                                                         NOFOLLOW);
		if (view != null) {
			Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path, NOFOLLOW);
			// Any subset of the owner bits passes. For example, r-------- passes, but rw-r-----
			// fails because GROUP_READ is in neither set.
			return OWNER_RW.containsAll(permissions) || OWNER_RWX.containsAll(permissions);
		}

		AclFileAttributeView aclView = Files.getFileAttributeView(path,
		                                                          AclFileAttributeView.class,
		                                                          NOFOLLOW);
		if (aclView == null) return false;

		UserPrincipal owner = aclView.getOwner();
		boolean hasOwnerEntry = false;
		// DENY entries are ignored. Any ALLOW for another principal fails, and an ACL with no
		// owner ALLOW also fails.
		for (AclEntry entry : aclView.getAcl()) {
			if (entry.type() != AclEntryType.ALLOW) {
				continue;
			}
			if (!entry.principal().equals(owner)) {
				return false;
			}
			hasOwnerEntry = true;
		}
		return hasOwnerEntry;
	}

	/**
	 * Check permissions for an existing file.
	 * <p>
	 * Filesystems without POSIX or ACL views cannot restrict access and are accepted here. Use
	 * {@link #isOwnerOnly(Path)} where a missing enforceable permission model should count as
	 * unrestricted.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isRestricted(final Path path) throws IOException {
		// Without POSIX or ACL support there is nothing to check.
		boolean hasEnforceableAttributes =
				Files.getFileAttributeView(path, PosixFileAttributeView.class, NOFOLLOW) != null
				|| hasAclSupport(path);
		// With no permission model to inspect, the path counts as restricted, unlike in
		// isOwnerOnly.
		if (!hasEnforceableAttributes) {
			return true;
		}
		return isOwnerOnly(path);
	}

	/**
	 * Check whether POSIX permissions are likely enforceable for a path.
	 * <p>
	 * FAT and exFAT may report a POSIX view that cannot express ownership, so their filesystem
	 * types are rejected. If the file store cannot be determined, the path is assumed capable.
	 */
	public static boolean isAclCapable(final Path path) {
		// Returns false when there is no POSIX view, even if the filesystem has ACLs.
		if (Files.getFileAttributeView(path, PosixFileAttributeView.class, NOFOLLOW) == null) {
			return false;
		}
		try {
			return isAclFileSystemType(Files.getFileStore(path).type());
		} catch (IOException e) {
			// An unreadable file store is assumed capable rather than rejected.
			return true;
		}
	}

	public static boolean isAclFileSystemType(final String type) {
		// Locale.ROOT keeps the lowercase conversion independent of the default locale. A null
		// type throws.
		return !NON_ACL_FILE_SYSTEMS.contains(type.toLowerCase(Locale.ROOT));
	}

	public static boolean hasAclSupport(final Path path) {
		return hasAclView(path, fileStoreOf(path));
	}

	public static boolean hasAclView(final Path path, final FileStore fileStore) {
		// When the store is known, its answer decides, and the path is not probed.
		if (fileStore != null) {
			return fileStore.supportsFileAttributeView(AclFileAttributeView.class);
		}

		AclFileAttributeView view = Files.getFileAttributeView(path,
		                                                       AclFileAttributeView.class,
		                                                       NOFOLLOW);
		if (view == null) return false;
		try {
			// A non-empty ACL listing counts as support; a failed listing is assumed to be
			// supported as well.
			return !view.getAcl().isEmpty();
		} catch (IOException e) {
			// A listing that fails counts as support, matching the comment above.
			return true;
		}
	}

	private static FileStore fileStoreOf(final Path path) {
		try {
			return Files.getFileStore(path);
		} catch (IOException e) {
			// Null means the store is unknown; callers treat it that way.
			return null;
		}
	}

	private static void deleteAndSuppress(final Path path, final Exception failure) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException | RuntimeException e) {
			failure.addSuppressed(e);
		}
	}

	private static void applyOwnerAcl(final Path path,
	                                  final Set<AclEntryPermission> permissions,
	                                  final Set<AclEntryFlag> flags) throws IOException
	{
		AclFileAttributeView view = Files.getFileAttributeView(path,
		                                                       AclFileAttributeView.class,
		                                                       NOFOLLOW);
		if (view == null) {
			throw new IOException("Unable to restrict access: no POSIX or ACL attribute view for "
			                      + path);
		}
		UserPrincipal owner = view.getOwner();
		AclEntry entry = AclEntry.newBuilder()
		                         .setType(AclEntryType.ALLOW)
		                         .setPrincipal(owner)
		                         .setPermissions(permissions)
		                         .setFlags(flags)
		                         .build();
		// Replaces every existing entry, including inherited ones, with the single owner entry.
		view.setAcl(java.util.List.of(entry));
		// Re-read after writing, so a filesystem that silently alters the ACL is caught.
		if (!isOwnerOnly(path)) {
			throw new IOException("Unable to restrict access to the owner of " + path);
		}
	}

	private static Set<AclEntryPermission> fullOwnerPermissions() {
		return EnumSet.of(AclEntryPermission.READ_DATA,
		                  AclEntryPermission.WRITE_DATA,
		                  AclEntryPermission.APPEND_DATA,
		                  AclEntryPermission.READ_ATTRIBUTES,
		                  AclEntryPermission.WRITE_ATTRIBUTES,
		                  AclEntryPermission.READ_NAMED_ATTRS,
		                  AclEntryPermission.WRITE_NAMED_ATTRS,
		                  AclEntryPermission.DELETE,
		                  AclEntryPermission.READ_ACL,
		                  AclEntryPermission.WRITE_ACL,
		                  AclEntryPermission.WRITE_OWNER,
		                  AclEntryPermission.SYNCHRONIZE);
	}

	/**
	 * Even read-only directories keep WRITE_ACL, WRITE_OWNER and DELETE, so the owner can later
	 * change or remove them.
	 */
	private static Set<AclEntryPermission> directoryPermissions(final boolean writable) {
		EnumSet<AclEntryPermission> permissions = EnumSet.of(AclEntryPermission.LIST_DIRECTORY,
		                  AclEntryPermission.EXECUTE,
		                  AclEntryPermission.READ_ATTRIBUTES,
		                  AclEntryPermission.READ_NAMED_ATTRS,
		                  AclEntryPermission.READ_ACL,
		                  AclEntryPermission.WRITE_ACL,
		                  AclEntryPermission.WRITE_OWNER,
		                  AclEntryPermission.DELETE,
		                  AclEntryPermission.SYNCHRONIZE);
		if (writable) {
			permissions.add(AclEntryPermission.ADD_FILE);
			permissions.add(AclEntryPermission.ADD_SUBDIRECTORY);
			permissions.add(AclEntryPermission.DELETE_CHILD);
			permissions.add(AclEntryPermission.WRITE_ATTRIBUTES);
			permissions.add(AclEntryPermission.WRITE_NAMED_ATTRS);
		}
		return permissions;
	}
}
