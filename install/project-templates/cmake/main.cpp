#include <GLFW/glfw3.h>

int main() {
    if (!glfwInit())
        return 1;
    GLFWwindow *window = glfwCreateWindow(640, 480, "Hello", nullptr, nullptr);
    if (!window)
        return 1;
    glfwMakeContextCurrent(window);
    while (!glfwWindowShouldClose(window)) {
        glClearColor(0.2f, 0.3f, 0.8f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glfwSwapBuffers(window);
        glfwPollEvents();
    }
    glfwTerminate();
    return 0;
}
