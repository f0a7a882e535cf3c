/*
 * Stand-in for the app's native decoder library "emcdecoder", which cannot be had here. It holds
 * only the natives that the Java code calls, and reads this stand-in document format for real:
 *
 *   EMC
 *   <document name>
 *   <document date: seconds since 1970, 0 for none>
 *   <password style: 0 no password, 1 user name and password, 2 password only>
 *   <user name hint>
 *   <password hint>
 *   <prompt text>
 *   <icon type: 0 DIB, 1 PNG> <icon size in bytes, 0 for none>
 *   <icon bytes><payload>
 *
 * Every line ends in "\n". The payload is every byte after the icon, each XORed with the key (the
 * user name followed by the password, repeated; an empty key leaves the bytes as they are).
 * Decoded, it begins with "EMC\n", then one or more entries "<file name>\n<size in bytes>\n<bytes>";
 * the first entry is the index file. A key whose first four bytes are right decodes "EMC\n" too,
 * so a payload whose entries cannot be read counts as wrong credentials as well.
 *
 * The stand-in holds one icon, so the maximum icon dimension is not used.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define KEYMAIL_NO_ERROR 0
#define KEYMAIL_ERROR_READ -1
#define KEYMAIL_ERROR_FORMAT -2
#define KEYMAIL_ERROR_SHORT -3
#define KEYMAIL_ERROR_WRITE -4
#define KEYMAIL_DECODE_ERROR_BAD_CREDENTIALS -15

typedef struct {
	char *errorMessage;
	char *indexFileName;
	int resultCode;
} KeymailDecodeResult;

typedef struct {
	char *errorMessage;
	char *documentName;
	int documentDate;
	int passwordStyle;
	char *passwordHint;
	char *userNameHint;
	char *promptText;
	int iconType;
	void *iconData;
	long iconSize;
	int resultCode;
} KeymailResourceInformationResult;

/* The header fields and where the payload starts, read from a whole document in memory */
typedef struct {
	char *lines[6];
	int iconType;
	long iconSize;
	const unsigned char *icon;
	const unsigned char *payload;
	size_t payloadSize;
} Header;

static char *CopyString(const char *s, size_t n) {
	char *copy = malloc(n + 1);
	memcpy(copy, s, n);
	copy[n] = '\0';
	return copy;
}

static unsigned char *ReadWholeFile(const char *path, size_t *size) {
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	size_t capacity = 4096, used = 0, n;
	unsigned char *data = malloc(capacity);
	while ((n = fread(data + used, 1, capacity - used, f)) > 0) {
		used += n;
		if (used == capacity)
			data = realloc(data, capacity *= 2);
	}
	fclose(f);
	*size = used;
	return data;
}

/* Takes the next "\n"-ended line from *pos, or returns NULL when there is none before end */
static char *NextLine(const unsigned char **pos, const unsigned char *end) {
	const unsigned char *newline = memchr(*pos, '\n', end - *pos);
	if (newline == NULL)
		return NULL;
	char *line = CopyString((const char *) *pos, newline - *pos);
	*pos = newline + 1;
	return line;
}

static void FreeHeader(Header *header) {
	for (int i = 0; i < 6; i++)
		free(header->lines[i]);
}

/* Returns 0, or an error code with *message set */
static int ParseHeader(const unsigned char *data, size_t size, Header *header, const char **message) {
	const unsigned char *pos = data, *end = data + size;
	memset(header, 0, sizeof(*header));
	char *magic = NextLine(&pos, end);
	int isEmc = magic != NULL && strcmp(magic, "EMC") == 0;
	free(magic);
	if (!isEmc) {
		*message = "The document is not an EMC document";
		return KEYMAIL_ERROR_FORMAT;
	}
	for (int i = 0; i < 6; i++) {
		if ((header->lines[i] = NextLine(&pos, end)) == NULL) {
			*message = "The document header is incomplete";
			return KEYMAIL_ERROR_FORMAT;
		}
	}
	char *icon = NextLine(&pos, end);
	int fields = icon == NULL ? 0 : sscanf(icon, "%d %ld", &header->iconType, &header->iconSize);
	free(icon);
	if (fields != 2 || header->iconType < 0 || header->iconType > 1 || header->iconSize < 0) {
		*message = "The document icon line is not valid";
		return KEYMAIL_ERROR_FORMAT;
	}
	if ((size_t) header->iconSize > (size_t) (end - pos)) {
		*message = "The document is cut short";
		return KEYMAIL_ERROR_SHORT;
	}
	header->icon = pos;
	header->payload = pos + header->iconSize;
	header->payloadSize = end - header->payload;
	return KEYMAIL_NO_ERROR;
}

JNIEXPORT jlong JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_KeymailGetResourceInformation(JNIEnv *env, jclass cls, jstring jfile, jlong maxIconDimension) {
	KeymailResourceInformationResult *result = calloc(1, sizeof(*result));
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	const char *message = "";
	size_t size;
	unsigned char *data = ReadWholeFile(file, &size);
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	Header header;
	if (data == NULL) {
		result->resultCode = KEYMAIL_ERROR_READ;
		message = "The document could not be read";
	} else if ((result->resultCode = ParseHeader(data, size, &header, &message)) == KEYMAIL_NO_ERROR) {
		result->documentName = header.lines[0];
		result->documentDate = atoi(header.lines[1]);
		result->passwordStyle = atoi(header.lines[2]);
		result->userNameHint = header.lines[3];
		result->passwordHint = header.lines[4];
		result->promptText = header.lines[5];
		free(header.lines[1]);
		free(header.lines[2]);
		result->iconType = header.iconType;
		result->iconSize = header.iconSize;
		if (header.iconSize > 0) {
			result->iconData = malloc(header.iconSize);
			memcpy(result->iconData, header.icon, header.iconSize);
		}
	} else {
		FreeHeader(&header);
	}
	free(data);
	result->errorMessage = CopyString(message, strlen(message));
	return (jlong) (intptr_t) result;
}

static int WriteFile(const char *path, const unsigned char *bytes, size_t size) {
	FILE *f = fopen(path, "wb");
	if (f == NULL)
		return 0;
	size_t written = fwrite(bytes, 1, size, f);
	return fclose(f) == 0 && written == size;
}

/* Reads the decoded entries and, when outputDir is given, writes them into it; returns 0, or an error code with *message set */
static int Extract(const unsigned char *pos, const unsigned char *end, const char *outputDir, char **indexFileName, const char **message) {
	if (outputDir != NULL && mkdir(outputDir, 0700) != 0 && errno != EEXIST) {
		*message = "The output folder could not be made";
		return KEYMAIL_ERROR_WRITE;
	}
	const char *separator = outputDir != NULL && outputDir[0] != '\0' && outputDir[strlen(outputDir) - 1] == '/' ? "" : "/";
	do {
		char *name = NextLine(&pos, end);
		char *sizeLine = name == NULL ? NULL : NextLine(&pos, end);
		char *rest = NULL;
		unsigned long long size = sizeLine == NULL ? 0 : strtoull(sizeLine, &rest, 10);
		int code = KEYMAIL_NO_ERROR;
		if (sizeLine == NULL || rest == sizeLine || *rest != '\0') {
			*message = "The user name or password is incorrect";
			code = KEYMAIL_DECODE_ERROR_BAD_CREDENTIALS;
		} else if (size > (unsigned long long) (end - pos)) {
			*message = "The document is cut short";
			code = KEYMAIL_ERROR_SHORT;
		} else if (name[0] == '\0' || strchr(name, '/') != NULL || strcmp(name, "..") == 0) {
			*message = "The document holds a file with a name that is not valid";
			code = KEYMAIL_ERROR_FORMAT;
		} else if (outputDir != NULL) {
			char *path = malloc(strlen(outputDir) + strlen(name) + 2);
			sprintf(path, "%s%s%s", outputDir, separator, name);
			if (!WriteFile(path, pos, size)) {
				*message = "A file of the document could not be written";
				code = KEYMAIL_ERROR_WRITE;
				free(path);
			} else if (*indexFileName == NULL) {
				*indexFileName = path;
			} else {
				free(path);
			}
		}
		free(name);
		free(sizeLine);
		if (code != KEYMAIL_NO_ERROR)
			return code;
		pos += size;
	} while (pos < end);
	return KEYMAIL_NO_ERROR;
}

JNIEXPORT jlong JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_KeymailDecode(JNIEnv *env, jclass cls, jstring jfile, jstring joutputDir, jstring juser, jstring jpassword) {
	KeymailDecodeResult *result = calloc(1, sizeof(*result));
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	const char *outputDir = (*env)->GetStringUTFChars(env, joutputDir, NULL);
	const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
	const char *password = (*env)->GetStringUTFChars(env, jpassword, NULL);
	const char *message = "";
	size_t size;
	unsigned char *data = ReadWholeFile(file, &size);
	Header header;
	if (data == NULL) {
		result->resultCode = KEYMAIL_ERROR_READ;
		message = "The document could not be read";
	} else if ((result->resultCode = ParseHeader(data, size, &header, &message)) == KEYMAIL_NO_ERROR) {
		size_t userLength = strlen(user), keyLength = userLength + strlen(password);
		unsigned char *payload = (unsigned char *) header.payload;
		for (size_t i = 0; keyLength > 0 && i < header.payloadSize; i++) {
			size_t k = i % keyLength;
			payload[i] ^= (unsigned char) (k < userLength ? user[k] : password[k - userLength]);
		}
		if (header.payloadSize < 4 || memcmp(payload, "EMC\n", 4) != 0) {
			result->resultCode = KEYMAIL_DECODE_ERROR_BAD_CREDENTIALS;
			message = "The user name or password is incorrect";
		} else {
			/* Nothing is written until the whole payload reads as entries */
			result->resultCode = Extract(payload + 4, payload + header.payloadSize, NULL, NULL, &message);
			if (result->resultCode == KEYMAIL_NO_ERROR)
				result->resultCode = Extract(payload + 4, payload + header.payloadSize, outputDir, &result->indexFileName, &message);
		}
	}
	if (data != NULL)
		FreeHeader(&header);
	free(data);
	if (result->resultCode != KEYMAIL_NO_ERROR) {
		free(result->indexFileName);
		result->indexFileName = NULL;
	}
	result->errorMessage = CopyString(message, strlen(message));
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	(*env)->ReleaseStringUTFChars(env, joutputDir, outputDir);
	(*env)->ReleaseStringUTFChars(env, juser, user);
	(*env)->ReleaseStringUTFChars(env, jpassword, password);
	return (jlong) (intptr_t) result;
}

JNIEXPORT void JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_FreeIconData(JNIEnv *env, jclass cls, jlong iconData) {
	free((void *) (intptr_t) iconData);
}

JNIEXPORT jbyteArray JNICALL Java_com_lornetor_striatareader_PasswordDialog_ConvertPointerToByteArray(JNIEnv *env, jobject self, jlong iconData, jlong iconSize) {
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize) iconSize);
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) iconSize, (const jbyte *) (intptr_t) iconData);
	return bytes;
}

static jstring NewString(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s == NULL ? "" : s);
}

#define RESULT(p) ((KeymailResourceInformationResult *) (intptr_t) (p))
#define GETTER(type, name, value) \
	JNIEXPORT type JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_KeymailResourceInformationResult_1##name##_1get(JNIEnv *env, jclass cls, jlong p, jobject owner) { \
		return value; \
	}
GETTER(jint, resultCode, RESULT(p)->resultCode)
GETTER(jstring, errorMessage, NewString(env, RESULT(p)->errorMessage))
GETTER(jstring, documentName, NewString(env, RESULT(p)->documentName))
GETTER(jint, documentDate, RESULT(p)->documentDate)
GETTER(jint, passwordStyle, RESULT(p)->passwordStyle)
GETTER(jstring, passwordHint, NewString(env, RESULT(p)->passwordHint))
GETTER(jstring, userNameHint, NewString(env, RESULT(p)->userNameHint))
GETTER(jstring, promptText, NewString(env, RESULT(p)->promptText))
GETTER(jint, iconType, RESULT(p)->iconType)
GETTER(jlong, iconData, (jlong) (intptr_t) RESULT(p)->iconData)
GETTER(jlong, iconSize, RESULT(p)->iconSize)

#define DECODE(p) ((KeymailDecodeResult *) (intptr_t) (p))
JNIEXPORT jint JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_KeymailDecodeResult_1resultCode_1get(JNIEnv *env, jclass cls, jlong p, jobject owner) {
	return DECODE(p)->resultCode;
}

JNIEXPORT jstring JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_KeymailDecodeResult_1errorMessage_1get(JNIEnv *env, jclass cls, jlong p, jobject owner) {
	return NewString(env, DECODE(p)->errorMessage);
}

JNIEXPORT jstring JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_KeymailDecodeResult_1indexFileName_1get(JNIEnv *env, jclass cls, jlong p, jobject owner) {
	return NewString(env, DECODE(p)->indexFileName);
}

/* The icon data is not freed here: the app hands it to FreeIconData */
JNIEXPORT void JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_delete_1KeymailResourceInformationResult(JNIEnv *env, jclass cls, jlong p) {
	KeymailResourceInformationResult *result = RESULT(p);
	free(result->errorMessage);
	free(result->documentName);
	free(result->passwordHint);
	free(result->userNameHint);
	free(result->promptText);
	free(result);
}

JNIEXPORT void JNICALL Java_com_lornetor_striatareader_emcdecoderJNI_delete_1KeymailDecodeResult(JNIEnv *env, jclass cls, jlong p) {
	free(DECODE(p)->errorMessage);
	free(DECODE(p)->indexFileName);
	free(DECODE(p));
}
